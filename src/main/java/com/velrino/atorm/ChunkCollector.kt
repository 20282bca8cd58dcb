/*
 * Turns streamed chat completion chunks into StreamFrame values for a downstream collector,
 * checking each choice for reasoning, then text, then tool calls.
 */
package com.velrino.atorm

import com.velrino.atorm.core.prompt.streaming.StreamFrame
import com.velrino.atorm.openai.api.chat.ChatCompletionChunk
import kotlinx.coroutines.flow.FlowCollector

internal class ChunkCollector(
    private val downstream: FlowCollector<StreamFrame>
) : FlowCollector<ChatCompletionChunk> {

    override suspend fun emit(value: ChatCompletionChunk) {
        // 逐个子chunk处理
        for (chunk in value.choices) {
            // 思考内容，直接忽略
            if (!chunk.delta?.reasoningContent.isNullOrEmpty()) {
                // A delta with reasoning is skipped whole, even if it also has content or tool
                // calls.
                continue
            }
            // 普通文本内容
            else if (!chunk.delta?.content.isNullOrEmpty()) {
                // The non-null assertions hold because isNullOrEmpty was false just above.
                downstream.emit(StreamFrame.Append(chunk.delta!!.content!!))
            }
            // 工具调用
            else if (!chunk.delta?.toolCalls.isNullOrEmpty()) {
                // Slices of one call index in a delta merge into one call, so ids "a" and "b" give
                // "ab".
                var id = StringBuilder()
                var name = StringBuilder()
                var arguments = StringBuilder()
                var index: Int? = null
                chunk.delta!!.toolCalls!!.forEach {
                    // A new call index starts: emit the call gathered so far and begin the next.
                    if (index != null && index != it.index) {
                        downstream.emit(StreamFrame.ToolCall(id.toString(), name.toString(), arguments.toString()))
                        id = StringBuilder()
                        name = StringBuilder()
                        arguments = StringBuilder()
                    }
                    index = it.index
                    it.id?.let { slice -> id.append(slice.value) }
                    it.function?.nameOrNull?.let { slice -> name.append(slice) }
                    it.function?.argumentsOrNull?.let { slice -> arguments.append(slice) }
                }
                // Emitted once per call index, and missing parts stay empty strings.
                downstream.emit(
                    StreamFrame.ToolCall(
                        id = id.toString(),
                        name = name.toString(),
                        content = arguments.toString(),
                    )
                )
            }
        }
    }
}
