// Stand-in for the IntelliJ Platform (the host), written for this project.
package com.intellij.openapi.diagnostic

class Logger { companion object { @JvmStatic fun getInstance(c: Class<*>) = Logger() } }
