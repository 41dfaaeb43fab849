/*
 * Part of the stand-in fund server (see FundServer): SMS codes, login in its three forms, the
 * member's user info and logout.
 */
package fundserver;

import java.util.Random;

import org.json.JSONObject;

import com.sybenia.common.utils.MD5;

class UserApi {
	private static final Random RANDOM = new Random();

	static void register(final FundServer server) {
		server.on("WebApplyClient/appVerifySms", request -> {
			String phone = request.plain("cellPhoneNumber");
			if (phone.isEmpty() || server.member("phone", phone) == null) {
				return FundServer.status("0", "该手机号码未在本中心登记");
			}
			String code = String.format("%04d", RANDOM.nextInt(10000));
			request.session.values.put("sms:" + phone, code);
			server.sms.put(phone, code);
			System.out.println("[SMS gateway stand-in] to " + phone + ": 验证码 " + code);
			return FundServer.status("1", "验证码已发送");
		});
		server.on("WebApplyClient/appLogin", request -> {
			JSONObject member;
			if (request.params.containsKey("passWord")) {
				member = server.member("account", request.plain("cellPhoneNumber"));
				if (member == null || !MD5.getMD5(member.getString("password")).equals(request.plain("passWord"))) {
					return FundServer.status("0", "账号或密码错误");
				}
				if (member.optString("phone").isEmpty()) {
					return FundServer.status("2", "该账号未绑定手机");
				}
			} else {
				String phone = request.plain("cellPhoneNumber");
				member = phone.isEmpty() ? null : server.member("phone", phone);
				if (member == null) {
					return FundServer.status("0", "该手机号码未在本中心登记");
				}
				if (request.params.containsKey("userCertCode")
						&& !request.param("userCertCode").equals(request.session.values.get("sms:" + phone))) {
					return FundServer.status("0", "验证码错误");
				}
			}
			request.session.member = member;
			return FundServer.status("1", "登录成功");
		});
		server.onMember("WebApplyClient/getUserInfo", request -> {
			JSONObject member = request.session.member;
			return new JSONObject().put("status", "1").put("userName", FundServer.des(member.getString("userName")))
					.put("trueName", FundServer.des(member.getString("trueName")))
					.put("userIDCard", FundServer.des(member.getString("idCard")));
		});
		server.on("WebApplyClient/appLogout", request -> {
			request.session.member = null;
			return FundServer.status("1", "注销成功");
		});
	}
}
