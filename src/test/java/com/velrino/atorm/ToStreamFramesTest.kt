/*
 * Tests that a flow of streamed chat chunks becomes a list of StreamFrame values through
 * toStreamFrames and through ChunkCollector. Each test builds chunks with small helpers, collects
 * the result with runBlocking and compares the whole list of frames. The cases cover text, skipped
 * pieces and tool calls whose id, name and arguments arrive spread over chunks and joined by
 * index.
 */
package com.velrino.atorm

import com.velrino.atorm.core.prompt.streaming.StreamFrame
import com.velrino.atorm.openai.api.chat.ChatChunk
import com.velrino.atorm.openai.api.chat.ChatCompletionChunk
import com.velrino.atorm.openai.api.chat.ChatDelta
import com.velrino.atorm.openai.api.chat.FunctionCall
import com.velrino.atorm.openai.api.chat.ToolCallChunk
import com.velrino.atorm.openai.api.chat.ToolId
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class ToStreamFramesTest {
    /**
     * Wraps one delta in a chunk with a single choice; a null delta gives a choice with nothing in
     * it.
     */
    private fun chunk(delta: ChatDelta?) = ChatCompletionChunk(listOf(ChatChunk(delta)))

    private fun text(content: String) = chunk(ChatDelta(content = content))

    /**
     * A null id leaves the ToolId null, as in the later pieces of a call that only add name or
     * argument text.
     */
    private fun call(index: Int, id: String?, name: String?, arguments: String?) = chunk(
        ChatDelta(toolCalls = listOf(ToolCallChunk(index, id?.let(::ToolId), FunctionCall(name, arguments))))
    )

    private fun frames(vararg chunks: ChatCompletionChunk) = runBlocking { flowOf(*chunks).toStreamFrames().toList() }

    @Test
    fun textAndAToolCallSplitOverChunksBecomeFrames() {
        // The reasoning chunk, the empty text and the null delta are expected to give no frames,
        // and the hidden content is expected to be dropped; the index 0 pieces join as "get_" +
        // "time" and "{\"tz\":" + "\"UTC\"}".
        val frames = frames(
            chunk(ChatDelta(reasoningContent = "thinking", content = "hidden")),
            text(""),
            chunk(null),
            text("Hi"),
            text(" there"),
            call(0, "call_1", "get_", null),
            call(0, null, "time", "{\"tz\":"),
            call(0, null, null, "\"UTC\"}"),
        )
        assertEquals(
            listOf(
                StreamFrame.Append("Hi"),
                StreamFrame.Append(" there"),
                StreamFrame.ToolCall("call_1", "get_time", "{\"tz\":\"UTC\"}"),
            ),
            frames,
        )
    }

    @Test
    fun separateToolCallsStaySeparateAndSurviveText() {
        // Three complete calls at indexes 0, 1 and 2 are expected as three frames in arrival
        // order.
        assertEquals(
            listOf(
                StreamFrame.ToolCall("call_1", "get_weather", "{}"),
                StreamFrame.ToolCall("call_2", "get_time", "{}"),
                StreamFrame.ToolCall("call_3", "get_date", "{}"),
            ),
            frames(call(0, "call_1", "get_weather", "{}"), call(1, "call_2", "get_time", "{}"), call(2, "call_3", "get_date", "{}")),
        )
        // The text frame is expected first, even though call_1 arrives before it.
        assertEquals(
            listOf(
                StreamFrame.Append("ok"),
                StreamFrame.ToolCall("call_1", "get_weather", "{}"),
                StreamFrame.ToolCall("call_2", "get_time", "{}"),
            ),
            frames(call(0, "call_1", "get_weather", "{}"), text("ok"), call(1, "call_2", "get_time", "{}")),
        )
        // One delta carries two calls; index 1 is split over both chunks, and its tail has no id
        // or name.
        val first = ToolCallChunk(0, ToolId("call_1"), FunctionCall("get_weather", "{}"))
        val secondHead = ToolCallChunk(1, ToolId("call_2"), FunctionCall("get_time", "{"))
        val secondTail = ToolCallChunk(1, function = FunctionCall(argumentsOrNull = "}"))
        val third = ToolCallChunk(2, ToolId("call_3"), FunctionCall("get_date", "{}"))
        assertEquals(
            listOf(
                StreamFrame.ToolCall("call_1", "get_weather", "{}"),
                StreamFrame.ToolCall("call_2", "get_time", "{}"),
                StreamFrame.ToolCall("call_3", "get_date", "{}"),
            ),
            frames(chunk(ChatDelta(toolCalls = listOf(first, secondHead))), chunk(ChatDelta(toolCalls = listOf(secondTail, third)))),
        )
    }

    @Test
    fun chunkCollectorEmitsEachCallOfADeltaApart() {
        val delta = ChatDelta(
            toolCalls = listOf(
                ToolCallChunk(0, ToolId("call_1"), FunctionCall("get_weather", "{}")),
                ToolCallChunk(1, ToolId("call_2"), FunctionCall("get_time", "{}")),
            )
        )
        // Runs ChunkCollector directly, with the collector of an outer flow as its target, so each
        // frame it emits lands in the list.
        val frames = runBlocking { flow { flowOf(chunk(delta)).collect(ChunkCollector(this)) }.toList() }
        assertEquals(
            listOf(StreamFrame.ToolCall("call_1", "get_weather", "{}"), StreamFrame.ToolCall("call_2", "get_time", "{}")),
            frames,
        )
    }
}
