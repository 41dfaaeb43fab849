/*
 * Part of the stand-in fund server (see FundServer): Automatic-transfer renewal and cancellation.
 *
 * Seed: "transfers" (per member id: the member's periodic withdrawal by automatic transfer, with
 * fetchId, fetchType, fetchTypeStr, signDate, firstFetchDate, houseAddr, houseTag, loanTag, bankName,
 * bankNumber, tel and state; only state "正常" is active).
 * - renewal (提取划账续期) and cancellation (取消自动划账) need an active transfer and no application
 *   of the same kind for it still being handled (state other than 已办结/不予受理);
 * - periodFetchSubmit and fetchInterrupt record an application in ApplyApi's "applications" (state 已提交,
 *   submitted today; the transfer's details, transferId, and for a renewal the tags and tel sent), which
 *   getRecordList lists and getPeriodFetchInfo/fetchInterruptInfo take back by its id as fetchId.
 */
package fundserver;

import org.json.JSONArray;
import org.json.JSONObject;

class TransferApi {
	private static final String RENEWAL = "提取划账续期";
	private static final String CANCEL = "取消自动划账";
	private static final String[] RENEWAL_KEYS = { "houseAddr", "houseTag", "loanTag", "bankName", "bankNumber", "tel", "fetchId",
			"centerRemark", "firstFetchDate", "fetchTypeStr", "state", "submitDate" };
	private static final String[] CANCEL_KEYS = { "fetchId", "fetchType", "signDate", "houseAddr", "bank", "bankAccount", "submitDate",
			"firstFetchDate", "fetchTypeStr", "state" };
	private static final String[] DETAILS = { "fetchType", "fetchTypeStr", "signDate", "firstFetchDate", "houseAddr", "houseTag", "loanTag",
			"bankName", "bankNumber", "tel" };

	static void register(final FundServer server) {
		server.onMember("WebApplyClient/checkPeriodFetchQualification", request -> {
			String problem = refusal(server, request, RENEWAL);
			return new JSONObject().put("checkTag", problem == null).put("returnMsg", problem == null ? "" : problem);
		});
		server.onMember("WebApplyClient/getPeriodFetchInfo", request -> {
			JSONObject source;
			if (request.param("fetchId").isEmpty()) {
				source = transfer(server, request);
				if (source == null || refusal(server, request, RENEWAL) != null) {
					return new JSONObject().put("isSucc", false).put("returnMsg", "没有可续期的提取划账");
				}
			} else {
				source = application(server, request, RENEWAL, request.plain("fetchId"));
				if (source == null) {
					return new JSONObject().put("isSucc", false).put("returnMsg", "没有该续期申请");
				}
			}
			return reply(source, RENEWAL_KEYS).put("isSucc", true);
		});
		server.onMember("WebApplyClient/periodFetchSubmit", request -> {
			String problem = refusal(server, request, RENEWAL);
			JSONObject transfer = transfer(server, request);
			if (problem == null && !transfer.getString("fetchId").equals(request.plain("fetchId"))) {
				problem = "提取划账编码不正确";
			}
			if (problem != null) {
				return new JSONObject().put("isSucc", false).put("returnMsg", problem);
			}
			record(server, request, RENEWAL, transfer).put("houseTag", request.plain("houseChangeTag"))
					.put("loanTag", request.plain("loanCleanTag")).put("tel", request.plain("tel"));
			return new JSONObject().put("isSucc", true);
		});
		server.onMember("WebApplyClient/checkInterrupt", request -> {
			String problem = refusal(server, request, CANCEL);
			return new JSONObject().put("checkTag", problem == null).put("returnMsg", problem == null ? "" : problem);
		});
		server.onMember("WebApplyClient/fetchInterruptInfo", request -> {
			JSONObject source;
			if (request.param("fetchId").isEmpty()) {
				source = transfer(server, request);
				if (source == null || refusal(server, request, CANCEL) != null) {
					return FundServer.status("0", "没有可取消的自动划账");
				}
			} else {
				source = application(server, request, CANCEL, request.plain("fetchId"));
				if (source == null) {
					return FundServer.status("0", "没有该取消自动划账申请");
				}
			}
			return reply(source, CANCEL_KEYS);
		});
		server.onMember("WebApplyClient/fetchInterrupt", request -> {
			String problem = refusal(server, request, CANCEL);
			JSONObject transfer = transfer(server, request);
			if (problem == null && !transfer.getString("fetchId").equals(request.plain("fetchId"))) {
				problem = "自动划账编码不正确";
			}
			if (problem != null) {
				return new JSONObject().put("isSucc", false).put("returnMsg", problem);
			}
			record(server, request, CANCEL, transfer);
			return new JSONObject().put("isSucc", true);
		});
	}

	/** The logged-in member's transfer from the seed, or null. */
	private static JSONObject transfer(FundServer server, FundServer.Request request) throws Exception {
		return server.data.getJSONObject("transfers").optJSONObject(request.session.member.getString("id"));
	}

	/** Why the member may not apply for this kind now, or null when they may. */
	private static String refusal(FundServer server, FundServer.Request request, String type) throws Exception {
		JSONObject transfer = transfer(server, request);
		if (transfer == null || !"正常".equals(transfer.getString("state"))) {
			return RENEWAL.equals(type) ? "您没有可续期的提取划账" : "您没有可取消的自动划账";
		}
		JSONArray applications = server.data.getJSONArray("applications");
		for (int i = 0; i < applications.length(); i++) {
			JSONObject application = applications.getJSONObject(i);
			String state = application.getString("state");
			if (type.equals(application.getString("applyType")) && transfer.getString("fetchId").equals(application.optString("transferId"))
					&& application.getString("memberId").equals(request.session.member.getString("id"))
					&& !"已办结".equals(state) && !"不予受理".equals(state)) {
				return "您已有" + type + "申请正在办理";
			}
		}
		return null;
	}

	/** The member's application of this kind with this id, or null. */
	private static JSONObject application(FundServer server, FundServer.Request request, String type, String id) throws Exception {
		JSONObject application = ApplyApi.find(server, request, id);
		return application != null && type.equals(application.getString("applyType")) ? application : null;
	}

	/** Records a submitted application of this kind for the transfer, with a copy of the transfer's details. */
	private static JSONObject record(FundServer server, FundServer.Request request, String type, JSONObject transfer) throws Exception {
		JSONObject application = ApplyApi.create(server, request, type).put("state", "已提交").put("submitDate", ApplyApi.today())
				.put("transferId", transfer.getString("fetchId"));
		for (String key : DETAILS) {
			application.put(key, transfer.getString(key));
		}
		return application;
	}

	/** The keys the screens read, DES, "" for empty; an application's own id is its fetchId. */
	private static JSONObject reply(JSONObject source, String[] keys) throws Exception {
		JSONObject reply = new JSONObject();
		for (String key : keys) {
			String value;
			if ("fetchId".equals(key)) {
				value = source.getString(source.has("applyType") ? "id" : "fetchId");
			} else if ("bank".equals(key) || "bankAccount".equals(key)) {
				value = source.getString("bank".equals(key) ? "bankName" : "bankNumber");
			} else {
				value = source.optString(key);
			}
			reply.put(key, value.isEmpty() ? "" : FundServer.des(value));
		}
		return reply;
	}
}
