/*
 * One chunk of a streamed OpenAI-style chat completion, with just the members that the
 * collectors read.
 */
package com.velrino.atorm.openai.api.chat

data class ChatCompletionChunk(val choices: List<ChatChunk>)

data class ChatChunk(val delta: ChatDelta? = null)

data class ChatDelta(
    val content: String? = null,
    val reasoningContent: String? = null,
    val toolCalls: List<ToolCallChunk>? = null,
)

data class ToolCallChunk(val index: Int, val id: ToolId? = null, val function: FunctionCall? = null)

@JvmInline
value class ToolId(val value: String)

data class FunctionCall(val nameOrNull: String? = null, val argumentsOrNull: String? = null)
