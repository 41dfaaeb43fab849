/*
 * Part of the stand-in fund server (see FundServer): Loans paid in another city. loginOutSide finds
 * the borrower's loans and gives a token that every later call carries; the schedule and the
 * repayment sums are computed from the loan; the declarations of out-of-city deposits are kept
 * with their documents, uploaded, submitted, deleted and cancelled. ApplyApi hands uploadFile and
 * viewUploadFile with uploadType=1 to upload() and view() here.
 */
package fundserver;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OutsideApi {
	private static final Map<String, String> STATES = Map.of("2", "正常还款", "3", "逾期", "4", "已结清");
	private static final Map<String, String> HANDLE_TYPES = Map.of("1", "网上申报", "2", "柜台申报", "3", "补充申报");
	private static final Map<String, String> RENDER_STATES = Map.of("1", "审核通过", "2", "审核不通过", "3", "已取消");

	static void register(final FundServer server) {
		server.on("WebApplyClient/loginOutSide", request -> {
			boolean byCredentials = request.params.containsKey("idCard");
			String idCard;
			if (byCredentials) {
				idCard = request.plain("idCard");
			} else if (request.session.member != null) {
				idCard = request.session.member.getString("idCard");
			} else {
				return FundServer.notLoggedIn(request);
			}
			JSONArray list = new JSONArray();
			Set<String> ids = new HashSet<String>();
			JSONArray loans = server.data.getJSONArray("outsideLoans");
			for (int i = 0; i < loans.length(); i++) {
				JSONObject loan = loans.getJSONObject(i);
				if (loan.getString("idcard").equalsIgnoreCase(idCard) && (!byCredentials
						|| loan.getString("returnAccount").equals(request.plain("returnAccount"))
						&& sameAmount(loan.getString("loanmoney"), request.plain("loanMoney")))) {
					ids.add(loan.getString("id"));
					list.put(new JSONObject().put("name", des(loan.getString("name")))
							.put("idtypename", des(loan.getString("idtypename"))).put("idcard", des(loan.getString("idcard")))
							.put("pledgeaddr", des(loan.getString("pledgeaddr"))).put("loanmoney", des(loan.getString("loanmoney")))
							.put("loanterm", des(loan.getString("term"))).put("statename", des(STATES.get(loan.getString("state"))))
							.put("state", des(loan.getString("state"))).put("modetag", des("3".equals(loan.getString("mode")) ? "0" : "1"))
							.put("id", des(loan.getString("id"))));
				}
			}
			if (ids.isEmpty()) {
				return FundServer.status("0", byCredentials ? "未查询到符合条件的贷款信息" : "您名下没有贷款信息");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			request.session.values.put("outsideToken", token);
			request.session.values.put("outsideLoans", ids);
			return new JSONObject().put("status", "1").put("list", list).put("token", token);
		});
		server.on("WebApplyClient/giveBackPlan", request -> {
			JSONObject loan = loan(server, request);
			if (loan == null || loan.has("status")) {
				return loan == null ? FundServer.status("0", "信息不存在") : loan;
			}
			BigDecimal balance = new BigDecimal(loan.getString("loanmoney"));
			BigDecimal rate = new BigDecimal(loan.getString("rate")).divide(new BigDecimal(1200), MathContext.DECIMAL64);
			BigDecimal fee = new BigDecimal(loan.getString("fee"));
			int term = Integer.parseInt(loan.getString("term"));
			BigDecimal instalment;
			if ("1".equals(loan.getString("mode"))) { // 等额本息
				BigDecimal growth = rate.add(BigDecimal.ONE).pow(term, MathContext.DECIMAL64);
				instalment = money(balance.multiply(rate).multiply(growth).divide(growth.subtract(BigDecimal.ONE), MathContext.DECIMAL64));
			} else { // 等额本金
				instalment = money(balance.divide(new BigDecimal(term), MathContext.DECIMAL64));
			}
			boolean equalInstalments = "1".equals(loan.getString("mode"));
			LocalDate start = LocalDate.parse(loan.getString("startDate"));
			JSONArray list = new JSONArray();
			for (int i = 1; i <= term; i++) {
				BigDecimal accrual = money(balance.multiply(rate));
				BigDecimal corpus = i == term ? balance : equalInstalments ? instalment.subtract(accrual) : instalment;
				balance = balance.subtract(corpus);
				list.put(new JSONObject().put("returndate", des(start.plusMonths(i).toString())).put("returncorpus", des(corpus.toString()))
						.put("returnaccrual", des(accrual.toString())).put("punishaccrual", des("0.00"))
						.put("forwardmoney", des(fee.toString())).put("returnmoney", des(corpus.add(accrual).add(fee).toString())));
			}
			return new JSONObject().put("status", "1").put("list", list);
		});
		server.on("WebApplyClient/giveBack", request -> {
			JSONObject loan = loan(server, request);
			if (loan == null || loan.has("status")) {
				return loan == null ? FundServer.status("0", "信息不存在") : loan;
			}
			BigDecimal balance = new BigDecimal(loan.getString("loanmoney"));
			BigDecimal corpusSum = money(BigDecimal.ZERO);
			BigDecimal accrualSum = money(BigDecimal.ZERO);
			JSONArray repayments = loan.getJSONArray("repayments");
			JSONArray list = new JSONArray();
			for (int i = 0; i < repayments.length(); i++) {
				JSONObject repayment = repayments.getJSONObject(i);
				BigDecimal corpus = new BigDecimal(repayment.getString("rcorpus"));
				BigDecimal accrual = new BigDecimal(repayment.getString("raccrual"));
				balance = balance.subtract(corpus);
				corpusSum = corpusSum.add(corpus);
				accrualSum = accrualSum.add(accrual);
				list.put(new JSONObject().put("cdate", des(repayment.getString("cdate"))).put("loanrate", des(loan.getString("rate")))
						.put("rcorpus", des(corpus.toString())).put("loanbalance", des(balance.toString())).put("raccrual", des(accrual.toString())));
			}
			return new JSONObject().put("status", "1").put("pledgeaddr", des(loan.getString("pledgeaddr")))
					.put("loanmoney", des(loan.getString("loanmoney"))).put("totalloanrcorpus", des(corpusSum.toString()))
					.put("totalloanraccrual", des(accrualSum.toString())).put("list", list);
		});
		server.on("WebApplyClient/listOutsideRender", request -> {
			JSONObject loan = loan(server, request);
			if (loan == null || loan.has("status")) {
				return loan == null ? FundServer.status("0", "信息不存在") : loan;
			}
			JSONArray people = loan.getJSONArray("people");
			JSONArray renders = server.data.getJSONArray("outsideRenders");
			JSONArray list = new JSONArray();
			for (int i = 0; i < people.length(); i++) {
				JSONObject person = people.getJSONObject(i);
				JSONArray dataList = new JSONArray();
				for (int j = 0; j < renders.length(); j++) {
					JSONObject render = renders.getJSONObject(j);
					if (render.getString("loanCalId").equals(person.getString("loanCalId"))) {
						String state = render.getString("state");
						String stateName = "0".equals(state) ? (render.getString("applyDate").isEmpty() ? "未申报" : "待审核") : RENDER_STATES.get(state);
						dataList.put(new JSONObject().put("applyDate", des(render.getString("applyDate")))
								.put("handleTypeName", des(HANDLE_TYPES.get(render.getString("handleType")))).put("stateName", des(stateName))
								.put("uploadTagName", des(missing(server, render) == null ? "已上传" : "未上传"))
								.put("reviewResult", des(render.getString("reviewResult"))).put("applyId", des(render.getString("applyId")))
								.put("handleType", des(render.getString("handleType"))).put("state", des(state)));
					}
				}
				list.put(new JSONObject().put("baseName", des(person.getString("name"))).put("baseIdCard", des(person.getString("idCard")))
						.put("loanCalId", des(person.getString("loanCalId"))).put("dataList", dataList));
			}
			return new JSONObject().put("status", "1").put("list", list);
		});
		server.on("WebApplyClient/loadOutsideRender", request -> {
			JSONObject refused = refused(request);
			if (refused != null) {
				return refused;
			}
			JSONObject render = request.param("applyId").isEmpty() ? null : render(server, request, request.plain("applyId"));
			if (render == null && person(server, request, request.plain("loanCalId")) == null) {
				return FundServer.status("0", "信息不存在");
			}
			JSONArray types = server.data.getJSONArray("outsideFileTypes");
			JSONArray files = render == null ? new JSONArray() : render.getJSONArray("files");
			JSONArray list = new JSONArray();
			Set<String> typeIds = new HashSet<String>();
			for (int i = 0; i < types.length(); i++) {
				JSONObject type = types.getJSONObject(i);
				typeIds.add(type.getString("typeId"));
				JSONObject file = null;
				for (int j = 0; j < files.length() && file == null; j++) {
					file = type.getString("typeId").equals(files.getJSONObject(j).getString("typeId")) ? files.getJSONObject(j) : null;
				}
				list.put(row(type, file));
			}
			for (int j = 0; j < files.length(); j++) {
				if (!typeIds.contains(files.getJSONObject(j).getString("typeId"))) {
					list.put(row(files.getJSONObject(j), files.getJSONObject(j)));
				}
			}
			return new JSONObject().put("status", "1")
					.put("applyState", render == null ? "" : des(render.getString("applyDate").isEmpty() ? "0" : "1"))
					.put("applyOutsideRenderId", render == null ? "" : des(render.getString("applyId")))
					.put("applyOutsideRenderSaveTag", render == null ? "" : des("1")).put("list", list);
		});
		server.on("WebApplyClient/delFileOutRenderAjax", request -> {
			JSONObject refused = refused(request);
			if (refused != null) {
				return refused;
			}
			JSONArray renders = server.data.getJSONArray("outsideRenders");
			for (int i = 0; i < renders.length(); i++) {
				JSONArray files = renders.getJSONObject(i).getJSONArray("files");
				for (int j = 0; j < files.length(); j++) {
					if (files.getJSONObject(j).getString("id").equals(request.param("applyFileArchiveId"))
							&& render(server, request, renders.getJSONObject(i).getString("applyId")) != null) {
						files.remove(j);
						return FundServer.status("1", "删除成功");
					}
				}
			}
			return FundServer.status("0", "信息不存在");
		});
		server.on("WebApplyClient/shenbaoOutRender", request -> {
			JSONObject render = renderOf(server, request);
			if (render.has("status")) {
				return render;
			}
			String missing = missing(server, render);
			if (missing != null) {
				return FundServer.status("0", "请先上传" + missing);
			}
			render.put("applyDate", LocalDate.now().toString());
			return FundServer.status("1", "申报成功");
		});
		server.on("WebApplyClient/deleteOutRender", request -> {
			JSONObject render = renderOf(server, request);
			if (render.has("status")) {
				return render;
			}
			if (!render.getString("applyDate").isEmpty()) {
				return FundServer.status("0", "已申报的记录不能删除");
			}
			JSONArray renders = server.data.getJSONArray("outsideRenders");
			for (int i = 0; i < renders.length(); i++) {
				if (renders.getJSONObject(i) == render) {
					renders.remove(i);
				}
			}
			return FundServer.status("1", "删除成功");
		});
		server.on("WebApplyClient/cancelOutRender", request -> {
			JSONObject render = renderOf(server, request);
			if (render.has("status")) {
				return render;
			}
			if (render.getString("applyDate").isEmpty() || !"0".equals(render.getString("state"))) {
				return FundServer.status("0", "只能取消待审核的申报");
			}
			render.put("state", "3");
			return FundServer.status("1", "取消成功");
		});
	}

	/** uploadFile with uploadType=1: a document of a declaration, which the first upload by loanCalId creates. */
	static Object upload(FundServer server, FundServer.Request request) throws Exception {
		JSONObject refused = refused(request);
		if (refused != null) {
			return refused;
		}
		JSONObject render;
		if (!request.param("applyId").isEmpty()) {
			render = render(server, request, request.param("applyId"));
		} else {
			JSONObject person = person(server, request, request.plain("loanCalId"));
			render = person == null ? null : new JSONObject().put("applyId", server.nextId()).put("loanCalId", person.getString("loanCalId"))
					.put("handleType", "1").put("applyDate", "").put("state", "0").put("reviewResult", "").put("files", new JSONArray());
			if (render != null) {
				server.data.getJSONArray("outsideRenders").put(render);
			}
		}
		if (render == null) {
			return FundServer.status("0", "信息不存在");
		}
		JSONArray files = render.getJSONArray("files");
		JSONObject file = null;
		for (int i = 0; i < files.length(); i++) {
			file = files.getJSONObject(i).getString("id").equals(request.param("id")) ? files.getJSONObject(i) : file;
		}
		if (file == null) {
			file = new JSONObject().put("id", server.nextId()).put("typeId", request.param("typeId"))
					.put("typeAlias", request.plain("typeAlias")).put("typeName", request.plain("typeName"));
			files.put(file);
		}
		String name = request.plain("name");
		file.put("name", name.substring(name.lastIndexOf('/') + 1)).put("fileId", server.nextId())
				.put("data", Base64.getEncoder().encodeToString(request.files.get("uploadFile").data));
		return new JSONObject().put("isSucc", true).put("applyId", des(render.getString("applyId")))
				.put("id", des(file.getString("id"))).put("fileId", des(file.getString("fileId")));
	}

	/** viewUploadFile with uploadType=1: the bytes of a declaration's document by its fileId. */
	static Object view(FundServer server, FundServer.Request request) throws Exception {
		JSONArray renders = server.data.getJSONArray("outsideRenders");
		for (int i = 0; i < renders.length(); i++) {
			JSONArray files = renders.getJSONObject(i).getJSONArray("files");
			for (int j = 0; j < files.length(); j++) {
				JSONObject file = files.getJSONObject(j);
				if (file.getString("fileId").equals(request.plain("id")) && file.has("data")
						&& render(server, request, renders.getJSONObject(i).getString("applyId")) != null) {
					return Base64.getDecoder().decode(file.getString("data"));
				}
			}
		}
		return null;
	}

	/** The refusal for a call without the token that loginOutSide gave this session, or null. */
	private static JSONObject refused(FundServer.Request request) throws JSONException {
		return request.param("token").isEmpty() || !request.param("token").equals(request.session.values.get("outsideToken"))
				? FundServer.status("-1", "登录已失效,请重新登录") : null;
	}

	/** The loan (loanId) among those loginOutSide found, null when it is not, or the refusal. */
	private static JSONObject loan(FundServer server, FundServer.Request request) throws Exception {
		JSONObject refused = refused(request);
		if (refused != null) {
			return refused;
		}
		JSONArray loans = server.data.getJSONArray("outsideLoans");
		for (int i = 0; i < loans.length(); i++) {
			if (loans.getJSONObject(i).getString("id").equals(request.plain("loanId")) && allowed(request, loans.getJSONObject(i))) {
				return loans.getJSONObject(i);
			}
		}
		return null;
	}

	private static boolean allowed(FundServer.Request request, JSONObject loan) throws JSONException {
		Object ids = request.session.values.get("outsideLoans");
		return ids != null && ((Set<?>) ids).contains(loan.getString("id"));
	}

	/** The person (loanCalId) on one of the loans loginOutSide found, or null. */
	private static JSONObject person(FundServer server, FundServer.Request request, String loanCalId) throws JSONException {
		JSONArray loans = server.data.getJSONArray("outsideLoans");
		for (int i = 0; i < loans.length(); i++) {
			JSONArray people = loans.getJSONObject(i).getJSONArray("people");
			for (int j = 0; j < people.length(); j++) {
				if (people.getJSONObject(j).getString("loanCalId").equals(loanCalId) && allowed(request, loans.getJSONObject(i))) {
					return people.getJSONObject(j);
				}
			}
		}
		return null;
	}

	/** The declaration applyId of a person on the loans loginOutSide found, or null. */
	private static JSONObject render(FundServer server, FundServer.Request request, String applyId) throws JSONException {
		JSONArray renders = server.data.getJSONArray("outsideRenders");
		for (int i = 0; i < renders.length(); i++) {
			JSONObject render = renders.getJSONObject(i);
			if (render.getString("applyId").equals(applyId) && person(server, request, render.getString("loanCalId")) != null) {
				return render;
			}
		}
		return null;
	}

	/** The declaration of the DES applyId, or the refusal. */
	private static JSONObject renderOf(FundServer server, FundServer.Request request) throws Exception {
		JSONObject refused = refused(request);
		JSONObject render = refused != null ? refused : render(server, request, request.plain("applyId"));
		return render == null ? FundServer.status("0", "信息不存在") : render;
	}

	/** The name of the first required document the declaration lacks, or null. */
	private static String missing(FundServer server, JSONObject render) throws JSONException {
		JSONArray types = server.data.getJSONArray("outsideFileTypes");
		JSONArray files = render.getJSONArray("files");
		for (int i = 0; i < types.length(); i++) {
			boolean found = false;
			for (int j = 0; j < files.length(); j++) {
				found |= types.getJSONObject(i).getString("typeId").equals(files.getJSONObject(j).getString("typeId"));
			}
			if (!found && "1".equals(types.getJSONObject(i).getString("isNecessary"))) {
				return types.getJSONObject(i).getString("typeName");
			}
		}
		return null;
	}

	/** A document row of loadOutsideRender: the type (an added file is its own, optional), and the file uploaded for it or null. */
	private static JSONObject row(JSONObject type, JSONObject file) throws Exception {
		String exists = file == null ? "0" : "1";
		return new JSONObject().put("fileName", des(file == null ? type.getString("typeName") : file.getString("name")))
				.put("isNecessary", des(type.optString("isNecessary", "0"))).put("eixstsFileTag", des(exists)).put("uploadTag", des(exists))
				.put("typeId", des(type.getString("typeId"))).put("typeAlias", des(type.getString("typeAlias")))
				.put("typeName", des(type.getString("typeName"))).put("applyFileId", file == null ? "" : des(file.getString("fileId")))
				.put("id", file == null ? "" : des(file.getString("id")));
	}

	private static boolean sameAmount(String amount, String typed) {
		try {
			return new BigDecimal(amount).compareTo(new BigDecimal(typed.trim())) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static BigDecimal money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	/** DES of a value, "" for an empty one. */
	private static String des(String plain) throws Exception {
		return plain.isEmpty() ? "" : FundServer.des(plain);
	}
}
