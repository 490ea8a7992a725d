/*
 * Stand-in for the push service, an outside service that can't be had here: an IMessageService.Stub
 * that keeps registrations, bound accounts, sent messages and reports in memory instead of talking
 * to the push server.
 */
package com.netease.pushservice.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalMessageService extends IMessageService.Stub {

	/** domain -> msgId, appKey, version, params of its register call */
	public final Map<String, List<Object>> registrations = new HashMap<String, List<Object>>();
	/** domain -> msgId, account, productKey, productVersion, sign, nonce, expire, isLogined, params */
	public final Map<String, List<Object>> bindings = new HashMap<String, List<Object>>();
	/** msgId, topic, template of each message sent */
	public final List<List<Object>> sentMessages = new ArrayList<List<Object>>();
	/** msgId, domain, report of each report given */
	public final List<List<Object>> reports = new ArrayList<List<Object>>();

	@Override
	public void register(String msgId, String domain, String appKey, String version, Map params) {
		registrations.put(domain, Arrays.<Object>asList(msgId, appKey, version, params));
	}

	@Override
	public boolean isRegistered(String domain) {
		return registrations.containsKey(domain);
	}

	@Override
	public void bindAccount(String msgId, String account, String domain, String productKey,
			String productVersion, String sign, String nonce, String expire, boolean isLogined,
			Map params) {
		bindings.put(domain, Arrays.<Object>asList(msgId, account, productKey, productVersion, sign,
				nonce, expire, isLogined, params));
	}

	@Override
	public void cancelBind(String msgId, String domain, String account) {
		List<Object> binding = bindings.get(domain);
		if (binding != null && binding.get(1).equals(account))
			bindings.remove(domain);
	}

	@Override
	public void reportInfo(String msgId, String domain, Map pushReport) {
		reports.add(Arrays.<Object>asList(msgId, domain, pushReport));
	}

	@Override
	public void sendMessage(String messageId, String topic, Map template) {
		sentMessages.add(Arrays.<Object>asList(messageId, topic, template));
	}

	@Override
	public boolean isConnected() {
		return !registrations.isEmpty();
	}
}
