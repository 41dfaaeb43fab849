/*
 * Part of the stand-in fund server (see FundServer): Withdrawal applications, files and the application records.
 *
 * Every application of every kind is one record in server.data "applications" (seed.json):
 *   id, memberId, applyType (the kind as 申报记录 shows it: 提取, 提取划账续期, 取消自动划账, 无房提取),
 *   state ("草稿" for a draft, else the state shown, e.g. 已提交), applyDate, submitDate ("" while a draft),
 *   centerRemark, remark, files: [{id, name, data (the bytes, Base64), typeId (as uploaded; NoHouse sends it)}].
 *   Other kinds add their own fields.
 * The helpers below (find, create, storeFile, reply) are for the other kinds' endpoints as well.
 */
package fundserver;

import java.time.LocalDate;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApplyApi {
	static final String DRAFT = "草稿";

	static void register(final FundServer server) {
		server.on("WebApplyClient/uploadFile", request -> {
			if ("1".equals(request.param("uploadType"))) { // OutsideUpDetail's declarations
				return OutsideApi.upload(server, request);
			}
			JSONObject refused = FundServer.notLoggedIn(request);
			if (refused != null) {
				return refused;
			}
			FundServer.Upload upload = request.files.get("uploadFile");
			if (upload == null || upload.data.length == 0) {
				return reply(false, "请选择要上传的影像");
			}
			JSONObject application;
			if (request.param("applyId").isEmpty()) {
				application = create(server, request, uploadKind(request));
			} else {
				application = find(server, request, request.param("applyId"));
				if (application == null || !DRAFT.equals(application.getString("state"))) {
					return reply(false, "申报不存在或已提交");
				}
			}
			String fileId = storeFile(server, application, upload).put("typeId", request.param("typeId")).getString("id");
			return reply(true, "").put("applyId", FundServer.des(application.getString("id")))
					.put("id", FundServer.des(fileId)).put("fileId", FundServer.des(fileId));
		});
		server.onMember("WebApplyClient/deleteFile", request -> {
			JSONObject application = find(server, request, request.plain("applyId"));
			if (application == null || !DRAFT.equals(application.getString("state"))) {
				return reply(false, "申报不存在或已提交");
			}
			JSONArray files = application.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				if (files.getJSONObject(i).getString("id").equals(request.plain("id"))) {
					files.remove(i);
					return reply(true, "");
				}
			}
			return reply(false, "影像不存在");
		});
		server.on("WebApplyClient/viewUploadFile", request -> {
			if ("1".equals(request.param("uploadType"))) { // OutsideUpDetail's declarations
				return OutsideApi.view(server, request);
			}
			JSONObject refused = FundServer.notLoggedIn(request);
			if (refused != null) {
				return refused;
			}
			JSONObject application = find(server, request, request.plain("applyId"));
			JSONArray files = application == null ? new JSONArray() : application.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				if (files.getJSONObject(i).getString("id").equals(request.plain("id"))) {
					return Base64.getDecoder().decode(files.getJSONObject(i).getString("data"));
				}
			}
			return null;
		});
		server.onMember("WebApplyClient/saveFetch", request -> {
			JSONObject application = find(server, request, request.plain("applyId"));
			if (application == null || !DRAFT.equals(application.getString("state"))) {
				return reply(false, "申报不存在或已提交");
			}
			application.put("remark", request.plain("remark"));
			return reply(true, "");
		});
		server.onMember("WebApplyClient/fetchSubmit", request -> {
			JSONObject application = find(server, request, request.plain("applyId"));
			if (application == null || !DRAFT.equals(application.getString("state"))) {
				return reply(false, "申报不存在或已提交");
			}
			if (application.getJSONArray("files").length() == 0) {
				return reply(false, "未上传影像资料,不能提交");
			}
			application.put("state", "已提交").put("applyDate", today()).put("submitDate", today());
			return reply(true, "");
		});
		server.onMember("WebApplyClient/getFetchInfo", request -> {
			JSONObject application = find(server, request, request.plain("applyId"));
			if (application == null || !"提取".equals(application.getString("applyType"))) {
				return reply(false, "申报不存在");
			}
			JSONArray fileList = new JSONArray();
			JSONArray files = application.getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				fileList.put(new JSONObject().put("fileNo", String.valueOf(i + 1))
						.put("fileName", files.getJSONObject(i).getString("name")).put("fileId", files.getJSONObject(i).getString("id")));
			}
			return reply(true, "").put("applyId", FundServer.des(application.getString("id")))
					.put("centerRemark", FundServer.des(application.getString("centerRemark")))
					.put("state", FundServer.des(application.getString("state")))
					.put("SubmitDate", FundServer.des(application.getString("submitDate")))
					.put("remark", FundServer.des(application.getString("remark"))).put("fileList", fileList);
		});
		server.onMember("WebApplyClient/getRecordList", request -> {
			JSONArray list = new JSONArray();
			JSONArray applications = server.data.getJSONArray("applications");
			for (int i = applications.length() - 1; i >= 0; i--) {
				JSONObject application = applications.getJSONObject(i);
				if (application.getString("memberId").equals(request.session.member.getString("id"))) {
					list.put(new JSONObject().put("id", FundServer.des(application.getString("id")))
							.put("applyType", FundServer.des(application.getString("applyType")))
							.put("centerRemark", FundServer.des(application.getString("centerRemark")))
							.put("applyDate", FundServer.des(application.getString("applyDate")))
							.put("applyState", FundServer.des(application.getString("state"))));
				}
			}
			return new JSONObject().put("list", list);
		});
		server.onMember("WebApplyClient/deleteApplyDetail", request -> {
			JSONObject application = find(server, request, request.plain("applyId"));
			if (application == null || !DRAFT.equals(application.getString("state"))) {
				return reply(false, "只能删除草稿");
			}
			JSONArray applications = server.data.getJSONArray("applications");
			for (int i = 0; i < applications.length(); i++) {
				if (applications.getJSONObject(i) == application) {
					applications.remove(i);
					break;
				}
			}
			return reply(true, "");
		});
	}

	/**
	 * The kind of draft that an upload without applyId starts. Extract sends neither typeId nor
	 * uploadType: 提取; NoHouse's uploads carry typeId: 无房提取. (OutsideUpDetail's carry uploadType=1
	 * and are handed to OutsideApi before this.)
	 */
	static String uploadKind(FundServer.Request request) {
		if (!request.param("typeId").isEmpty()) {
			return NoHouseApi.KIND;
		}
		return "提取";
	}

	/** The logged-in member's application with this id, or null. */
	static JSONObject find(FundServer server, FundServer.Request request, String id) throws JSONException {
		JSONArray applications = server.data.getJSONArray("applications");
		for (int i = 0; i < applications.length(); i++) {
			JSONObject application = applications.getJSONObject(i);
			if (application.getString("id").equals(id)
					&& application.getString("memberId").equals(request.session.member.getString("id"))) {
				return application;
			}
		}
		return null;
	}

	/** A new draft application of this kind for the logged-in member. */
	static JSONObject create(FundServer server, FundServer.Request request, String kind) throws JSONException {
		JSONObject application = new JSONObject().put("id", server.nextId())
				.put("memberId", request.session.member.getString("id")).put("applyType", kind).put("state", DRAFT)
				.put("applyDate", today()).put("submitDate", "").put("centerRemark", "").put("remark", "")
				.put("files", new JSONArray());
		server.data.getJSONArray("applications").put(application);
		return application;
	}

	/** Stores an uploaded file in the application; returns its record (id, name, data). */
	static JSONObject storeFile(FundServer server, JSONObject application, FundServer.Upload upload) throws JSONException {
		JSONObject file = new JSONObject().put("id", server.nextId()).put("name", upload.fileName)
				.put("data", Base64.getEncoder().encodeToString(upload.data));
		application.getJSONArray("files").put(file);
		return file;
	}

	/** The screens' success/failure reply: isSucc, and returnMsg when it failed. */
	static JSONObject reply(boolean succ, String returnMsg) throws JSONException {
		JSONObject reply = new JSONObject().put("isSucc", succ);
		return succ ? reply : reply.put("returnMsg", returnMsg);
	}

	static String today() {
		return LocalDate.now().toString();
	}
}
