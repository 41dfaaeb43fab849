/*
 * Part of the stand-in fund server (see FundServer): No-house withdrawal (无房提取), as NoHouse and
 * NoHouseCheck call it. The application is a record in "applications" (see ApplyApi) of applyType
 * 无房提取 with censusCode (the census kind's code, seed "censusKinds"), area, bank (a bankNo of seed
 * "banks"), bankAccount, tel, canFetchMoney, and files that carry their typeId. Its draft is made by
 * the first uploadFile (ApplyApi) carrying a typeId.
 *
 * Rules:
 * - checkFetchNoRent: refused while the member has a submitted 无房提取 that is not 已办结 (drafts do not count);
 * - getCanFetchMoney: the account's balance (the sum of its records in seed "accounts"), at most a
 *   year's deposits (12 x salary x (uBili + pBili)); no account: refused;
 * - a draft without a census kind (made by an upload, never saved) is of kind "3" (佛山市), the only
 *   kind the form offers;
 * - getApplyFileArchivesList: one row for each document the census kind requires (seed "files", in
 *   that order), with its file when uploaded, then each uploaded file of another type (其它);
 * - fetchNoRentSubmit: refused while a field or a required document is missing.
 */
package fundserver;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NoHouseApi {
	static final String KIND = "无房提取";
	private static final String[] FIELDS = { "censusCode", "area", "bank", "bankAccount", "tel", "canFetchMoney" };

	static void register(final FundServer server) {
		server.onMember("WebApplyClient/checkFetchNoRent", request -> {
			JSONArray applications = server.data.getJSONArray("applications");
			for (int i = 0; i < applications.length(); i++) {
				JSONObject application = applications.getJSONObject(i);
				if (application.getString("memberId").equals(request.session.member.getString("id"))
						&& KIND.equals(application.getString("applyType"))
						&& !ApplyApi.DRAFT.equals(application.getString("state")) && !"已办结".equals(application.getString("state"))) {
					return ApplyApi.reply(false, "您有一笔无房提取申请正在办理中,不能重复申请");
				}
			}
			return ApplyApi.reply(true, "");
		});
		server.onMember("WebApplyClient/getBankList", request -> {
			JSONArray banks = server.data.getJSONArray("banks"), list = new JSONArray();
			for (int i = 0; i < banks.length(); i++) {
				list.put(new JSONObject().put("bankName", FundServer.des(banks.getJSONObject(i).getString("bankName")))
						.put("bankNo", FundServer.des(banks.getJSONObject(i).getString("bankNo"))));
			}
			return ApplyApi.reply(true, "").put("list", list);
		});
		server.onMember("WebApplyClient/getFetchNoRentInfo", request -> {
			JSONObject reply = ApplyApi.reply(true, "").put("bankAccountName", FundServer.des(request.session.member.getString("trueName")));
			if (request.param("applyId").isEmpty()) {
				return reply;
			}
			JSONObject application = find(server, request);
			if (application == null) {
				return ApplyApi.reply(false, "申报不存在");
			}
			String bankName = "";
			JSONArray banks = server.data.getJSONArray("banks");
			for (int i = 0; i < banks.length(); i++) {
				if (banks.getJSONObject(i).getString("bankNo").equals(application.optString("bank"))) {
					bankName = banks.getJSONObject(i).getString("bankName");
				}
			}
			return reply.put("applyId", FundServer.des(application.getString("id")))
					.put("censusCode", FundServer.des(kind(server, application).getString("name")))
					.put("area", FundServer.des(application.optString("area"))).put("bank", FundServer.des(bankName))
					.put("bankAccount", FundServer.des(application.optString("bankAccount")))
					.put("tel", FundServer.des(application.optString("tel")))
					.put("submitDate", FundServer.des(application.getString("submitDate")))
					.put("centerRemark", FundServer.des(application.getString("centerRemark")))
					.put("state", FundServer.des(application.getString("state")));
		});
		server.onMember("WebApplyClient/getApplyFileArchivesList", request -> {
			JSONObject application = find(server, request);
			JSONObject census = server.data.getJSONObject("censusKinds").optJSONObject(request.plain("censusCode"));
			JSONArray required = census == null ? new JSONArray() : required(census);
			JSONArray files = application == null ? new JSONArray() : application.getJSONArray("files");
			JSONArray list = new JSONArray();
			for (int i = 0; i < required.length(); i++) {
				JSONObject file = file(files, required.getString(i));
				list.put(new JSONObject().put("typeId", FundServer.des(required.getString(i)))
						.put("id", file == null ? "" : FundServer.des(file.getString("id")))
						.put("name", file == null ? "" : FundServer.des(file.getString("name"))));
			}
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				if (!required.toString().contains("\"" + file.optString("typeId") + "\"")) {
					list.put(new JSONObject().put("typeId", FundServer.des(file.optString("typeId")))
							.put("id", FundServer.des(file.getString("id"))).put("name", FundServer.des(file.getString("name"))));
				}
			}
			return new JSONObject().put("list", list);
		});
		server.onMember("WebApplyClient/getCanFetchMoney", request -> {
			JSONObject account = server.data.getJSONObject("accounts").optJSONObject(request.session.member.getString("id"));
			if (account == null) {
				return ApplyApi.reply(false, "无缴存信息");
			}
			BigDecimal balance = BigDecimal.ZERO;
			JSONArray records = account.getJSONArray("records");
			for (int i = 0; i < records.length(); i++) {
				balance = balance.add(new BigDecimal(records.getJSONObject(i).getString("money")));
			}
			BigDecimal rates = new BigDecimal(account.getString("uBili").replace("%", ""))
					.add(new BigDecimal(account.getString("pBili").replace("%", "")));
			BigDecimal year = new BigDecimal(account.getString("salary")).multiply(rates).movePointLeft(2).multiply(new BigDecimal(12));
			return ApplyApi.reply(true, "").put("canFetchMoney", FundServer.des(balance.min(year).setScale(2).toPlainString()));
		});
		server.onMember("WebApplyClient/saveFetchNoRent", request -> {
			JSONObject application = find(server, request);
			if (application == null || !ApplyApi.DRAFT.equals(application.getString("state"))) {
				return ApplyApi.reply(false, "申报不存在或已提交");
			}
			for (String field : FIELDS) {
				application.put(field, request.plain(field));
			}
			return ApplyApi.reply(true, "");
		});
		server.onMember("WebApplyClient/fetchNoRentSubmit", request -> {
			JSONObject application = find(server, request);
			if (application == null || !ApplyApi.DRAFT.equals(application.getString("state"))) {
				return ApplyApi.reply(false, "申报不存在或已提交");
			}
			for (String field : new String[] { "bank", "bankAccount", "tel", "canFetchMoney" }) {
				if (application.optString(field).isEmpty()) {
					return ApplyApi.reply(false, "申报信息不全,请先保存");
				}
			}
			JSONArray required = required(kind(server, application));
			for (int i = 0; i < required.length(); i++) {
				if (file(application.getJSONArray("files"), required.getString(i)) == null) {
					return ApplyApi.reply(false, "影像资料不全,不能提交");
				}
			}
			application.put("state", "已提交").put("applyDate", ApplyApi.today()).put("submitDate", ApplyApi.today());
			return ApplyApi.reply(true, "");
		});
	}

	/** The member's 无房提取 application named by the DES applyId, or null. */
	private static JSONObject find(FundServer server, FundServer.Request request) throws Exception {
		JSONObject application = ApplyApi.find(server, request, request.plain("applyId"));
		return application != null && KIND.equals(application.getString("applyType")) ? application : null;
	}

	/** The application's census kind (seed "censusKinds"); "3" while it has none. */
	private static JSONObject kind(FundServer server, JSONObject application) throws JSONException {
		String code = application.optString("censusCode");
		return server.data.getJSONObject("censusKinds").getJSONObject(code.isEmpty() ? "3" : code);
	}

	/** The typeIds of the documents a census kind requires, in the order the form checks them. */
	private static JSONArray required(JSONObject kind) {
		JSONArray files = kind.optJSONArray("files");
		return files == null ? new JSONArray() : files;
	}

	/** The first file of this type, or null. */
	private static JSONObject file(JSONArray files, String typeId) throws JSONException {
		for (int i = 0; i < files.length(); i++) {
			if (typeId.equals(files.getJSONObject(i).optString("typeId"))) {
				return files.getJSONObject(i);
			}
		}
		return null;
	}
}
