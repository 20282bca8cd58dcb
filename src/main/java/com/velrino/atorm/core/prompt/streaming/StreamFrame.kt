/*
 * One piece of a streamed answer: a run of text, or a whole tool call.
 */
package com.velrino.atorm.core.prompt.streaming

sealed interface StreamFrame {
    data class Append(val text: String) : StreamFrame

    data class ToolCall(val id: String, val name: String, val content: String) : StreamFrame
}
