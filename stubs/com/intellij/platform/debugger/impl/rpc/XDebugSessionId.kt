// Stand-in for the IDE's XDebugSessionId.
package com.intellij.platform.debugger.impl.rpc

data class XDebugSessionId(val uid: Int)
