/*
 * Turns a stream of chat completion chunks into stream frames: text deltas go straight out as
 * Append frames, while tool-call deltas are merged into one pending ToolCall frame. The pending
 * frame and the last tool-call index sit in Ref holders passed in by the caller, so this state
 * carries over from one chunk to the next. A pending frame is emitted only when a later delta
 * brings a different index, so nothing here emits the frame still pending when the stream ends.
 */
package com.velrino.atorm

import com.velrino.atorm.core.prompt.streaming.StreamFrame
import com.velrino.atorm.openai.api.chat.ChatCompletionChunk
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlin.jvm.internal.Ref

internal class StreamingCollector(
    private val collector: FlowCollector<in StreamFrame>,
    private val lastFrame: Ref.ObjectRef<StreamFrame?>,
    private val lastToolCallIndex: Ref.ObjectRef<Int?>,
) : FlowCollector<ChatCompletionChunk> {
    override suspend fun emit(value: ChatCompletionChunk) {
        for (chunk in value.choices) {
            // A choice whose delta carries reasoning content is skipped whole, so none of its text
            // or tool calls reach the collector.
            if (!chunk.delta?.reasoningContent.isNullOrEmpty()) continue
            val content = chunk.delta?.content
            if (!content.isNullOrEmpty()) {
                collector.emit(StreamFrame.Append(content))
            } else {
                val toolCalls = chunk.delta?.toolCalls
                if (!toolCalls.isNullOrEmpty()) {
                    for (call in toolCalls) {
                        // Each call's fragments are gathered here, then appended to
                        // the pending frame's fields below.
                        val id = StringBuilder()
                        val name = StringBuilder()
                        val arguments = StringBuilder()
                        if (lastToolCallIndex.element != null && lastToolCallIndex.element != call.index) {
                            // A new tool call index starts: flush the accumulated previous call
                            collector.emit(lastFrame.element!!)
                            lastFrame.element = null
                            lastToolCallIndex.element = call.index
                        } else {
                            // The first call records its index here.
                            lastToolCallIndex.element = call.index
                        }
                        if (call.id != null) {
                            id.append(call.id.value)
                        }
                        val fName = call.function?.nameOrNull
                        if (fName != null) {
                            name.append(fName)
                        }
                        val fArgs = call.function?.argumentsOrNull
                        if (fArgs != null) {
                            arguments.append(fArgs)
                        }
                        // Merging appends field by field: a pending content of {"a plus this chunk's
                        // ":1} gives {"a":1}.
                        val lastCall = lastFrame.element as StreamFrame.ToolCall?
                        lastFrame.element = if (lastCall != null) {
                            StreamFrame.ToolCall(
                                id = lastCall.id + id.toString(),
                                name = lastCall.name + name.toString(),
                                content = lastCall.content + arguments.toString()
                            )
                        } else {
                            StreamFrame.ToolCall(
                                id = id.toString(),
                                name = name.toString(),
                                content = arguments.toString()
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns streamed chat completion chunks into frames through a StreamingCollector, then emits the
 * tool call still pending when the chunks end, if any.
 */
fun Flow<ChatCompletionChunk>.toStreamFrames(): Flow<StreamFrame> = flow {
    val lastFrame = Ref.ObjectRef<StreamFrame?>()
    val lastToolCallIndex = Ref.ObjectRef<Int?>()
    this@toStreamFrames.collect(StreamingCollector(this, lastFrame, lastToolCallIndex))
    lastFrame.element?.let { emit(it) }
}
