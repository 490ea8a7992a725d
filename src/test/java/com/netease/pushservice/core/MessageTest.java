/*
 * Tests Message equality, which compares msgId and user from the JSON body and ignores the topic.
 * A missing user equals an empty user, and hashCode agrees, since a HashSet lookup finds the copy.
 * A body without msgId equals nothing, not even itself. Each such comparison writes a log entry
 * under the tag "Message".
 */
package com.netease.pushservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private static Message message(String topic, String json) throws Exception {
		return new Message(topic, new JSONObject(json));
	}

	@Test
	public void equalWhenMsgIdAndUserMatchWhateverTheTopic() throws Exception {
		assertEquals(message("a", "{\"msgId\":\"1\",\"user\":\"u\"}"), message("b", "{\"msgId\":\"1\",\"user\":\"u\"}"));
		// A missing user and an empty-string user count as the same.
		assertEquals(message("a", "{\"msgId\":\"1\"}"), message("b", "{\"msgId\":\"1\",\"user\":\"\"}"));
		assertFalse(message("a", "{\"msgId\":\"1\",\"user\":\"u\"}").equals(message("a", "{\"msgId\":\"1\",\"user\":\"v\"}")));
		assertFalse(message("a", "{\"msgId\":\"1\"}").equals(message("a", "{\"msgId\":\"1\",\"user\":\"u\"}")));
		assertFalse(message("a", "{\"msgId\":\"1\"}").equals(message("a", "{\"msgId\":\"2\"}")));
		assertTrue(new HashSet<>(Arrays.asList(message("a", "{\"msgId\":\"1\",\"user\":\"u\"}")))
				.contains(message("b", "{\"msgId\":\"1\",\"user\":\"u\"}")));
	}

	@Test
	public void bodyWithoutMsgIdEqualsNothingAndIsLogged() throws Exception {
		Message noId = message("a", "{\"user\":\"u\"}");
		assertFalse(noId.equals(noId));
		assertFalse(message("a", "{\"msgId\":\"1\"}").equals(noId));
		// Each of the two comparisons above that involve noId logs exactly once.
		assertEquals(2, ShadowLog.getLogsForTag("Message").size());
	}
}
