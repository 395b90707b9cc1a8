// Stand-in for the platform's feedback system data: what a feedback report would carry about the system.
package com.intellij.platform.feedback.dialog

interface SystemDataJsonSerializable
