// Stand-in for the platform's OpenProjectTask: how a project is to be opened (a stand-in project opens one way only).
package com.intellij.ide.impl

class OpenProjectTask
