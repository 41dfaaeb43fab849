/*
 * Part of the stand-in fund server (see FundServer): Money passbooks. The member's passbooks
 * (seed "passbooks", keyed by member id), reporting one lost, and the receipt of a lost one,
 * drawn here as a PNG image from the passbook's record.
 */
package fundserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class PassbookApi {
	private static final String[] FIELDS = { "id", "passbookId", "account", "oldBankAccount", "accountOpenDate", "openDate",
			"logoutDate", "state", "stateName" };

	static void register(final FundServer server) {
		server.onMember("WebApplyClient/getMoneyPassbookList", request -> {
			JSONArray passbooks = passbooks(server, request), list = new JSONArray();
			for (int i = 0; i < passbooks.length(); i++) {
				JSONObject row = new JSONObject();
				for (String field : FIELDS) {
					String value = passbooks.getJSONObject(i).getString(field);
					row.put(field, value.isEmpty() ? "" : FundServer.des(value));
				}
				list.put(row);
			}
			return new JSONObject().put("list", list);
		});
		server.onMember("WebApplyClient/moneyPassbookLogout", request -> {
			JSONObject passbook = find(server, request);
			if (passbook == null || !passbook.getString("account").equals(request.plain("personAccount"))
					|| !passbook.getString("oldBankAccount").equals(request.plain("oldBankAccount"))) {
				return new JSONObject().put("isSucc", false).put("returnMsg", "未找到该对账簿");
			}
			String state = passbook.getString("state");
			if (!"0".equals(state) && !"1".equals(state)) {
				return new JSONObject().put("isSucc", false).put("returnMsg", "该对账簿" + passbook.getString("stateName") + ",不能挂失");
			}
			passbook.put("state", "2").put("stateName", "已挂失").put("logoutDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			return new JSONObject().put("isSucc", true);
		});
		server.onMember("WebApplyClient/printMoneyPassbookLogout", request -> {
			JSONObject passbook = find(server, request);
			if (passbook == null || !"2".equals(passbook.getString("state"))) {
				return FundServer.status("0", "该对账簿没有挂失回执");
			}
			return new JSONObject().put("isSucc", true).put("data", receipt(passbook));
		});
	}

	private static JSONArray passbooks(FundServer server, FundServer.Request request) throws Exception {
		JSONArray passbooks = server.data.getJSONObject("passbooks").optJSONArray(request.session.member.getString("id"));
		return passbooks == null ? new JSONArray() : passbooks;
	}

	/** The logged-in member's passbook named by moneyPassbookId, or null. */
	private static JSONObject find(FundServer server, FundServer.Request request) throws Exception {
		JSONArray passbooks = passbooks(server, request);
		for (int i = 0; i < passbooks.length(); i++) {
			if (passbooks.getJSONObject(i).getString("id").equals(request.plain("moneyPassbookId"))) {
				return passbooks.getJSONObject(i);
			}
		}
		return null;
	}

	/** The receipt: a PNG with the passbook's number and logout date, as Base64. */
	private static String receipt(JSONObject passbook) throws Exception {
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(360, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 360, 120);
		graphics.setColor(Color.BLACK);
		graphics.drawString("No. " + passbook.getString("passbookId"), 20, 50);
		graphics.drawString("Logout " + passbook.getString("logoutDate"), 20, 80);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
