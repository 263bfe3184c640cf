package com.intellij.javascript.debugger.common.browser

private object CdpTransportFile
