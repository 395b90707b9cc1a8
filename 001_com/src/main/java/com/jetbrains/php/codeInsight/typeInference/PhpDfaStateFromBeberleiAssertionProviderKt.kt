package com.jetbrains.php.codeInsight.typeInference
