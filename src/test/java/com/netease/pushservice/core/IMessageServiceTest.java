/*
 * Robolectric tests of IMessageService.Stub.asInterface, using LocalMessageService as an in-memory
 * backend. RemoteService returns null from queryLocalInterface, so asInterface hands back a Proxy
 * and each call goes through the binder to the stub. The test then reads the lists the service
 * recorded to show that every argument arrived intact. A plain LocalMessageService is returned as
 * is, and null maps to null.
 */
package com.netease.pushservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMessageServiceTest {

	/** A service that looks remote: asInterface must wrap it in the Proxy. */
	static class RemoteService extends LocalMessageService {
		@Override
		public IInterface queryLocalInterface(String descriptor) {
			return null;
		}
	}

	/**
	 * Builds a one-entry map. Map equality compares contents, so an expected map matches one that
	 * came back through the Proxy.
	 */
	private static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	@Test
	public void everyCallCrossesTheProxyIntact() throws Exception {
		RemoteService service = new RemoteService();
		IMessageService remote = IMessageService.Stub.asInterface(service);
		assertNotSame(service, remote);
		// The Proxy wraps the same binder object it was built from.
		assertSame(service, remote.asBinder());

		assertFalse(remote.isRegistered("news"));
		// LocalMessageService reports itself connected once any domain is registered, so this
		// flips after register.
		assertFalse(remote.isConnected());
		remote.register("m1", "news", "key", "2.0", map("channel", 7));
		assertTrue(remote.isRegistered("news"));
		assertTrue(remote.isConnected());
		assertEquals(Arrays.<Object>asList("m1", "key", "2.0", map("channel", 7)),
				service.registrations.get("news"));

		remote.bindAccount("m2", "alice", "news", "pk", "pv", "sig", "n0", "exp", true, map("a", "b"));
		assertEquals(Arrays.<Object>asList("m2", "alice", "pk", "pv", "sig", "n0", "exp", true, map("a", "b")),
				service.bindings.get("news"));
		// Binding "mail" with false and null params shows that a false boolean and a null map both
		// survive the Proxy.
		remote.bindAccount("m2", "bob", "mail", "pk", "pv", "sig", "n0", "exp", false, null);
		// Index 7 of a stored binding is isLogined.
		assertEquals(false, service.bindings.get("mail").get(7));
		// cancelBind removes the domain only when the account at index 1 matches, and here "alice"
		// matches.
		remote.cancelBind("m3", "news", "alice");
		assertFalse(service.bindings.containsKey("news"));

		remote.reportInfo("m4", "news", map("opened", "yes"));
		assertEquals(Arrays.<Object>asList("m4", "news", map("opened", "yes")), service.reports.get(0));
		remote.sendMessage("m5", "topic", map("body", "hi"));
		assertEquals(Arrays.<Object>asList("m5", "topic", map("body", "hi")), service.sentMessages.get(0));
	}

	@Test
	public void inProcessBinderGivesTheStubAndNullGivesNull() {
		LocalMessageService service = new LocalMessageService();
		assertSame(service, IMessageService.Stub.asInterface(service));
		assertNull(IMessageService.Stub.asInterface(null));
	}
}
