/*
 * Part of the stand-in fund server (see FundServer): Account and loans (getAccountInfo, getLoanList, getRenderMoney, loanCal).
 *
 * Seed: "accounts" (per member id: account, salary, uBili, pBili, records of factDate/summary/money)
 * and "loans" (per member id: addr, loanMoney, loanTerm, loanState, repayments).
 * - monthly deposit (renderMoney) = salary * (uBili + pBili);
 * - balance = the sum of the records' money; each record's instantBalance = the running sum up to it;
 * - a loan's loanBalance = loanMoney less the sum of its repayments.
 *
 * loanCal rules (amounts in 元, loanTerm in months), checked in this order:
 * - "2" 贷款参数不正确: a number that does not parse, age outside 19..64, loanTerm outside
 *   1..(65 - age) * 12, firstPay <= 0 or housePrice < firstPay (the app's own checks, repeated);
 * - "3": renderMonthType "0" (deposits for under 12 months) gets no loan;
 * - "4": firstPay under 30% of housePrice, or under 40% when hasHouse is "true";
 * - "5": debt >= renderMoney, nothing of the deposit is left to repay with;
 * - otherwise loanMoney is the least of: housePrice - firstPay; (renderMoney - debt) * loanTerm;
 *   the ceiling 400000 (renderMonthType "1") or 600000 ("2"); msg names the limit that applied.
 */
package fundserver;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountApi {
	static void register(final FundServer server) {
		server.onMember("WebApplyClient/getAccountInfo", request -> {
			JSONObject account = account(server, request);
			if (account == null) {
				return FundServer.status("0", "无缴存信息");
			}
			JSONArray records = account.getJSONArray("records");
			JSONArray moneySeq = new JSONArray();
			BigDecimal balance = BigDecimal.ZERO;
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				balance = balance.add(new BigDecimal(record.getString("money")));
				moneySeq.put(new JSONObject().put("factDate", FundServer.des(record.getString("factDate")))
						.put("summary", FundServer.des(record.getString("summary")))
						.put("money", FundServer.des(record.getString("money")))
						.put("instantBalance", FundServer.des(balance.toPlainString())));
			}
			return new JSONObject().put("status", "1").put("name", FundServer.des(request.session.member.getString("trueName")))
					.put("balance", FundServer.des(balance.toPlainString())).put("salary", FundServer.des(account.getString("salary")))
					.put("renderMoney", FundServer.des(renderMoney(account))).put("uBili", FundServer.des(account.getString("uBili")))
					.put("pBili", FundServer.des(account.getString("pBili"))).put("account", FundServer.des(account.getString("account")))
					.put("moneySeq", moneySeq);
		});
		server.onMember("WebApplyClient/getRenderMoney", request -> {
			JSONObject account = account(server, request);
			if (account == null) {
				return FundServer.status("0", "无缴存信息");
			}
			return new JSONObject().put("status", "1").put("renderMoney", FundServer.des(renderMoney(account)));
		});
		server.onMember("WebApplyClient/getLoanList", request -> {
			JSONArray loans = server.data.getJSONObject("loans").optJSONArray(request.session.member.getString("id"));
			JSONArray list = new JSONArray();
			for (int i = 0; loans != null && i < loans.length(); i++) {
				JSONObject loan = loans.getJSONObject(i);
				BigDecimal loanBalance = new BigDecimal(loan.getString("loanMoney"));
				JSONArray repayments = loan.getJSONArray("repayments");
				for (int j = 0; j < repayments.length(); j++) {
					loanBalance = loanBalance.subtract(new BigDecimal(repayments.getString(j)));
				}
				list.put(new JSONObject().put("addr", FundServer.des(loan.getString("addr")))
						.put("loanMoney", FundServer.des(loan.getString("loanMoney")))
						.put("loanBalance", FundServer.des(loanBalance.toPlainString()))
						.put("loanTerm", FundServer.des(loan.getString("loanTerm")))
						.put("loanState", FundServer.des(loan.getString("loanState"))));
			}
			if (list.length() == 0) {
				return FundServer.status("0", "暂无贷款记录");
			}
			return new JSONObject().put("status", "1").put("list", list);
		});
		server.onMember("WebApplyClient/loanCal", request -> {
			int age;
			int term;
			double renderMoney, debt, firstPay, housePrice;
			try {
				age = Integer.parseInt(request.param("age").trim());
				term = Integer.parseInt(request.param("loanTerm").trim());
				renderMoney = Double.parseDouble(request.param("renderMoney").trim());
				debt = Double.parseDouble(request.param("debt").trim());
				firstPay = Double.parseDouble(request.param("firstPay").trim());
				housePrice = Double.parseDouble(request.param("housePrice").trim());
			} catch (NumberFormatException e) {
				return FundServer.status("2", "贷款参数不正确");
			}
			if (age < 19 || age > 64 || term < 1 || term > (65 - age) * 12 || firstPay <= 0 || housePrice < firstPay) {
				return FundServer.status("2", "贷款参数不正确");
			}
			String type = request.param("renderMonthType");
			if ("0".equals(type)) {
				return FundServer.status("3", "缴存未满12个月,不能申请公积金贷款");
			}
			int firstRatio = "true".equals(request.param("hasHouse")) ? 40 : 30;
			if (firstPay * 100 < housePrice * firstRatio) {
				return FundServer.status("4", "首期款不能低于购房总价的" + firstRatio + "%");
			}
			if (debt >= renderMoney) {
				return FundServer.status("5", "月缴存额不足以偿还其它债务");
			}
			double ceiling = "2".equals(type) ? 600000 : 400000;
			double loanMoney = housePrice - firstPay;
			String msg = "按购房总价减首期款计算";
			if ((renderMoney - debt) * term < loanMoney) {
				loanMoney = (renderMoney - debt) * term;
				msg = "按(月缴存额-月支出其它债务)×贷款期数计算";
			}
			if (ceiling < loanMoney) {
				loanMoney = ceiling;
				msg = "按最高贷款额度" + (int) ceiling + "元计算";
			}
			return new JSONObject().put("status", "1").put("loanMoney", String.format(Locale.ROOT, "%.2f", loanMoney)).put("msg", msg);
		});
	}

	/** The logged-in member's account from the seed, or null. */
	private static JSONObject account(FundServer server, FundServer.Request request) throws JSONException {
		return server.data.getJSONObject("accounts").optJSONObject(request.session.member.getString("id"));
	}

	/** The monthly deposit: salary * (uBili + pBili). */
	private static String renderMoney(JSONObject account) throws JSONException {
		BigDecimal rates = new BigDecimal(account.getString("uBili").replace("%", ""))
				.add(new BigDecimal(account.getString("pBili").replace("%", "")));
		return new BigDecimal(account.getString("salary")).multiply(rates).movePointLeft(2).setScale(2).toPlainString();
	}
}
