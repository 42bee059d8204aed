/*
 * Part of the stand-in office server: workflow. The seed's "flowSorts", "flowTemplates" (steps with
 * their handlers, form fields) and "flows" (instances). An instance keeps its form values, its step
 * records (one per step and handler; "done" 0 while open, which is the handler's to-do), its events,
 * and its attachments ("attach": ids in the "uploads" store).
 * Step types: 3 archive (ends the flow), 4 concurrent (child steps handled at once, then the
 * convergence user goes on from the concurrent step), any other a normal step.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class WorkflowApi {

	static void register(final OfficeServer s) {
		s.route("wf/flow/new/getSortList", true, r -> {
			JSONArray data = new JSONArray();
			JSONArray sorts = s.array("flowSorts");
			for (int i = 0; i < sorts.length(); i++) {
				JSONObject o = sorts.getJSONObject(i);
				data.put(new JSONObject().put("sortId", o.getInt("sortId")).put("sortName", o.getString("sortName")));
			}
			return ok().put("data", data);
		});

		s.route("wf/flow/new/getFlowList", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray tpls = s.array("flowTemplates");
			for (int i = 0; i < tpls.length(); i++) {
				JSONObject t = tpls.getJSONObject(i);
				if (t.getInt("sortId") == r.getInt("sortId", 0)) {
					rows.add(new JSONObject().put("flowId", t.getInt("flowId")).put("flowName", t.getString("flowName")));
				}
			}
			return ok().put("data", page(rows, r));
		});

		// 待办: 本人未办的步骤记录, 按流程编号查找, 新的在前
		s.route("wf/flow/todo/getTodoList", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray flows = s.array("flows");
			for (int i = flows.length() - 1; i >= 0; i--) {
				JSONObject f = flows.getJSONObject(i);
				JSONObject rec = openRecord(f, r.uid());
				if (rec != null && f.getString("flowNumber").contains(r.get("flowNumber"))) {
					rows.add(new JSONObject().put("flowId", f.getInt("flowId")).put("flowName", flowName(s, f))
							.put("flowNumber", f.getString("flowNumber")).put("posttime", f.getString("posttime"))
							.put("userName", name(s, f.getInt("uid"))).put("uFlowId", f.getInt("uFlowId"))
							.put("uStepId", rec.getInt("uStepId")));
				}
			}
			return ok().put("data", page(rows, r));
		});

		// 已办: 本人办过(含发起)的流程, 按名称或编号查找, 带本人最后办理的步骤记录
		s.route("wf/flow/done/getDoneList", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray flows = s.array("flows");
			for (int i = flows.length() - 1; i >= 0; i--) {
				JSONObject f = flows.getJSONObject(i);
				JSONObject mine = null;
				JSONArray recs = f.getJSONArray("records");
				for (int k = 0; k < recs.length(); k++) {
					JSONObject rec = recs.getJSONObject(k);
					if (rec.getInt("uid") == r.uid() && rec.getInt("done") == 1) mine = rec;
				}
				String name = flowName(s, f);
				if (mine != null && (name.contains(r.get("search")) || f.getString("flowNumber").contains(r.get("search")))) {
					rows.add(new JSONObject().put("flowId", f.getInt("flowId")).put("uFlowId", f.getInt("uFlowId"))
							.put("uStepId", mine.getInt("uStepId")).put("flowName", name)
							.put("flowNumber", f.getString("flowNumber")).put("status", f.getString("status")));
				}
			}
			return ok().put("data", page(rows, r));
		});

		// 表单: 新建时取模板 flowId, 否则取流程实例 uFlowId; 只有本人未办的步骤可编辑
		s.route("wf/flow/use/getFormInfo", true, r -> {
			JSONObject reply = new JSONObject().put("permit", new JSONObject()).put("attach", new JSONArray());
			JSONObject f = r.getInt("uFlowId", 0) > 0 ? s.find("flows", "uFlowId", r.get("uFlowId")) : null;
			JSONObject t = template(s, f != null ? f.getInt("flowId") : r.getInt("flowId", 0));
			if (t == null || (f == null && r.getInt("uFlowId", 0) > 0)) {
				return reply.put("success", false).put("msg", "流程不存在");
			}
			JSONObject rec = f == null ? null : record(f, r.getInt("uStepId", 0));
			boolean open = rec != null && rec.getInt("done") == 0 && rec.getInt("uid") == r.uid();
			boolean editable = f == null || open;
			JSONArray fields = new JSONArray();
			JSONArray tf = t.getJSONArray("fields");
			for (int i = 0; i < tf.length(); i++) {
				JSONObject d = tf.getJSONObject(i);
				String value = f == null ? "" : f.getJSONObject("values").optString(d.getString("id"));
				JSONObject field = new JSONObject().put("id", d.getString("id")).put("name", d.getString("name"))
						.put("type", d.getString("type")).put("value", value)
						.put("required", d.optBoolean("required")).put("readonly", d.optBoolean("readonly") || !editable)
						.put("label", labels(s, d.getString("type"), value)).put("multi", d.optBoolean("multi"));
				if (d.has("tableId")) field.put("tableId", d.getInt("tableId"));
				fields.put(field);
			}
			reply.put("permit", new JSONObject().put("allowReject", open).put("allowTuihui", false)
					.put("allowAttachAdd", editable).put("allowAttachView", true).put("allowAttachEdit", false)
					.put("allowAttachDelete", editable).put("allowAttachDown", true));
			if (f != null) reply.put("attach", UploadApi.attach(s, f.getJSONArray("attach")));
			return reply.put("success", true).put("msg", "").put("flowName", t.getString("flowName"))
					.put("flowNumber", f == null ? "" : f.getString("flowNumber")).put("fields", fields);
		});

		s.route("wf/flow/new/getNextStep", true, r -> {
			JSONObject t = template(s, r.getInt("flowId", 0));
			if (t == null) return fail("流程不存在");
			return ok().put("data", nextSteps(s, t, t.getJSONArray("steps").getJSONObject(0).getInt("stepId"), null));
		});

		s.route("wf/flow/todo/getNextStep", true, r -> {
			JSONObject f = s.find("flows", "uFlowId", r.get("uFlowId"));
			JSONObject rec = f == null ? null : myOpenRecord(f, r.getInt("step", 0), r.uid());
			if (rec == null) return fail("该步骤已办理或不由您办理");
			return ok().put("data", nextSteps(s, template(s, f.getInt("flowId")), rec.getInt("stepId"), f));
		});

		s.route("wf/flow/new/send", true, r -> {
			JSONObject t = template(s, r.getInt("flowId", 0));
			if (t == null) return fail("流程不存在");
			int id = s.newId();
			JSONObject first = t.getJSONArray("steps").getJSONObject(0);
			JSONObject f = new JSONObject().put("uFlowId", id).put("flowId", t.getInt("flowId"))
					.put("flowNumber", String.format("%s-%04d", t.getString("prefix"), id)).put("uid", r.uid())
					.put("posttime", now()).put("status", "办理中").put("convergenenUid", 0)
					.put("values", new JSONObject()).put("records", new JSONArray()).put("events", new JSONArray())
					.put("attach", new JSONArray());
			JSONObject rec = addRecord(s, f, first.getInt("stepId"), r.uid());
			String err = send(s, t, f, rec, r, "发起");
			if (err != null) return fail(err);
			s.array("flows").put(f);
			return ok().put("msg", "已发送");
		});

		s.route("wf/flow/todo/send", true, r -> {
			JSONObject f = s.find("flows", "uFlowId", r.get("uFlowId"));
			JSONObject rec = f == null ? null : myOpenRecord(f, r.getInt("step", 0), r.uid());
			if (rec == null) return fail("该步骤已办理或不由您办理");
			String err = send(s, template(s, f.getInt("flowId")), f, rec, r, "办理");
			return err != null ? fail(err) : ok().put("msg", "已办理");
		});

		// 退回: 结束流程, 所有未办的步骤记录一并关闭
		s.route("wf/flow/todo/reject", true, r -> {
			JSONObject f = s.find("flows", "uFlowId", r.get("uFlowId"));
			JSONObject rec = f == null ? null : myOpenRecord(f, r.getInt("step", 0), r.uid());
			if (rec == null) return fail("该步骤已办理或不由您办理");
			JSONArray recs = f.getJSONArray("records");
			for (int i = 0; i < recs.length(); i++) {
				if (recs.getJSONObject(i).getInt("done") == 0) recs.getJSONObject(i).put("done", 1).put("time", now());
			}
			f.put("status", "已退回");
			event(s, f, rec, r.uid(), "退回", r.get("say"));
			return ok().put("msg", "已退回");
		});

		// 请假天数: 两个时间("yyyy-MM-dd HH:mm")之间的天数(保留一位小数), 答复接收天数的字段
		s.route("wf/flow/use/getDays", true, r -> {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date start, end;
			try {
				start = fmt.parse(r.get("stime"));
				end = fmt.parse(r.get("etime"));
			} catch (ParseException e) {
				return fail("时间格式不正确");
			}
			if (!end.after(start)) return fail("结束时间须晚于开始时间");
			JSONObject leave = null;
			JSONArray tpls = s.array("flowTemplates");
			for (int i = 0; i < tpls.length(); i++) {
				JSONArray fields = tpls.getJSONObject(i).getJSONArray("fields");
				for (int k = 0; k < fields.length(); k++) {
					JSONObject d = fields.getJSONObject(k);
					if (d.getString("type").equals("leave") && d.getString("id").endsWith("_" + r.get("fieldsId"))) leave = d;
				}
			}
			if (leave == null) return fail("请假字段不存在");
			String days = String.valueOf(Math.round((end.getTime() - start.getTime()) / 60000 / 144.0) / 10.0).replaceAll("\\.0$", "");
			return ok().put("data", new JSONObject().put("days", days).put("stime", fmt.format(start) + ":00")
					.put("etime", fmt.format(end) + ":00").put("fieldId", leave.getString("daysField")));
		});

		s.route("wf/flow/use/getStepList", true, r -> {
			JSONObject f = r.getInt("uFlowId", 0) > 0 ? s.find("flows", "uFlowId", r.get("uFlowId")) : null;
			JSONObject t = template(s, f != null ? f.getInt("flowId") : r.getInt("flowId", 0));
			if (t == null) return html("流程步骤", "<p>流程不存在</p>");
			StringBuilder rows = new StringBuilder("<tr><th>步骤</th><th>办理人</th><th>状态</th></tr>");
			JSONArray steps = t.getJSONArray("steps");
			for (int i = 0; i < steps.length(); i++) {
				JSONObject st = steps.getJSONObject(i);
				stepRow(s, rows, st, f, "");
				JSONArray child = st.optJSONArray("child");
				for (int k = 0; child != null && k < child.length(); k++) stepRow(s, rows, child.getJSONObject(k), f, "　└ ");
			}
			return html("流程步骤", title(t, f) + "<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">" + rows + "</table>");
		});

		s.route("wf/flow/use/getEventList", true, r -> {
			JSONObject f = s.find("flows", "uFlowId", r.get("uFlowId"));
			if (f == null) return html("流程事件", "<p>暂无事件</p>");
			StringBuilder rows = new StringBuilder("<tr><th>时间</th><th>步骤</th><th>办理人</th><th>动作</th><th>意见</th></tr>");
			JSONArray events = f.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject e = events.getJSONObject(i);
				rows.append("<tr><td>").append(e.getString("time")).append("</td><td>").append(ModulesApi.esc(e.getString("stepName")))
						.append("</td><td>").append(ModulesApi.esc(name(s, e.getInt("uid")))).append("</td><td>")
						.append(ModulesApi.esc(e.getString("action"))).append("</td><td>").append(ModulesApi.esc(e.getString("say")))
						.append("</td></tr>");
			}
			return html("流程事件", title(template(s, f.getInt("flowId")), f) + "<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">" + rows + "</table>");
		});

		s.route("wf/flow/use/showDetailTable", true, r -> {
			JSONObject f = s.find("flows", "uFlowId", r.get("uFlowId"));
			JSONObject t = template(s, f != null ? f.getInt("flowId") : r.getInt("flowId", 0));
			JSONObject d = null;
			JSONArray fields = t == null ? new JSONArray() : t.getJSONArray("fields");
			for (int i = 0; i < fields.length(); i++) {
				if (fields.getJSONObject(i).optString("tableId").equals(r.get("tableId"))) d = fields.getJSONObject(i);
			}
			if (d == null) return html("明细表", "<p>明细表不存在</p>");
			JSONArray cols = d.getJSONArray("columns");
			JSONObject details = f == null ? null : f.optJSONObject("details");
			JSONArray data = details == null ? null : details.optJSONArray(r.get("tableId"));
			if (data == null || data.length() == 0) return html("明细表", "<h3>" + ModulesApi.esc(d.getString("name")) + "</h3><p>暂无明细</p>");
			StringBuilder rows = new StringBuilder("<tr>");
			for (int c = 0; c < cols.length(); c++) rows.append("<th>").append(cols.getJSONArray(c).getString(1)).append("</th>");
			rows.append("</tr>");
			for (int i = 0; i < data.length(); i++) {
				rows.append("<tr>");
				for (int c = 0; c < cols.length(); c++) {
					rows.append("<td>").append(ModulesApi.esc(data.getJSONObject(i).optString(cols.getJSONArray(c).getString(0)))).append("</td>");
				}
				rows.append("</tr>");
			}
			return html("明细表", "<h3>" + ModulesApi.esc(d.getString("name")) + "</h3><table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">" + rows + "</table>");
		});
	}

	/**
	 * Handles a send from the record rec: stores the form values and moves the flow to the chosen
	 * step and handler(s). A child of a concurrent step only closes its record; the last one to close
	 * hands the flow to the convergence user at the concurrent step. Returns an error, or null.
	 */
	private static String send(OfficeServer s, JSONObject t, JSONObject f, JSONObject rec, OfficeServer.Request r, String action) throws Exception {
		JSONObject parent = parentOf(t, rec.getInt("stepId"));
		JSONObject next = null;
		if (parent == null) {
			next = step(t, r.getInt("nextStepId", 0));
			if (next == null) return "请选择下一步骤";
			if (next.getInt("stepType") == 4) {
				String[] pairs = r.get("nextUid").split(",");
				if (pairs.length < 2 || pairs.length % 2 != 0) return "请选择办理人";
				for (int i = 0; i + 1 < pairs.length; i += 2) {
					JSONObject child = childStep(next, pairs[i]);
					if (child == null || !has(child.getJSONArray("handlers"), pairs[i + 1])) return "请选择办理人";
				}
				if (!has(next.getJSONArray("convergence"), r.get("convergenenUid"))) return "请选择汇聚人";
			} else if (next.getInt("stepType") != 3 && !has(next.getJSONArray("handlers"), r.get("nextUid"))) {
				return "请选择办理人";
			}
		}
		JSONArray fields = t.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			String id = fields.getJSONObject(i).getString("id");
			if (r.params.containsKey(id)) f.getJSONObject("values").put(id, r.get(id));
		}
		// 附件(上传文件的编号): 表单仍列出的(wf_attach_<id>=1)留下, 再加上 upload_attach 里新上传的
		JSONArray attach = new JSONArray();
		JSONArray had = f.getJSONArray("attach");
		for (int i = 0; i < had.length(); i++) if (r.get("wf_attach_" + had.getInt(i)).equals("1")) attach.put(had.getInt(i));
		JSONArray added = UploadApi.attach(s, r.get("upload_attach"));
		for (int i = 0; i < added.length(); i++) attach.put(added.getJSONObject(i).getInt("id"));
		f.put("attach", attach);
		rec.put("done", 1).put("time", now());
		if (parent != null) {
			event(s, f, rec, r.uid(), action + "，转交" + parent.getString("stepName") + "汇聚", r.get("say"));
			if (openRecord(f, -1) == null) addRecord(s, f, parent.getInt("stepId"), f.getInt("convergenenUid"));
		} else if (next.getInt("stepType") == 3) {
			event(s, f, rec, r.uid(), action + "，归档", r.get("say"));
			f.put("status", "已结束");
		} else {
			event(s, f, rec, r.uid(), action + "，转交" + next.getString("stepName"), r.get("say"));
			if (next.getInt("stepType") == 4) {
				String[] pairs = r.get("nextUid").split(",");
				for (int i = 0; i + 1 < pairs.length; i += 2) addRecord(s, f, Integer.parseInt(pairs[i]), Integer.parseInt(pairs[i + 1]));
				f.put("convergenenUid", r.getInt("convergenenUid", 0));
			} else {
				addRecord(s, f, next.getInt("stepId"), r.getInt("nextUid", 0));
			}
		}
		return null;
	}

	/** The steps after stepId: for a child of a concurrent step only its convergence. */
	private static JSONArray nextSteps(OfficeServer s, JSONObject t, int stepId, JSONObject f) throws Exception {
		JSONArray data = new JSONArray();
		JSONObject parent = parentOf(t, stepId);
		if (parent != null) {
			JSONArray conv = new JSONArray().put(f.getInt("convergenenUid"));
			return data.put(new JSONObject().put("stepId", parent.getInt("stepId")).put("stepType", 1)
					.put("stepName", parent.getString("stepName") + "汇聚").put("operator", users(s, conv)));
		}
		JSONArray steps = t.getJSONArray("steps");
		boolean after = false;
		for (int i = 0; i < steps.length(); i++) {
			JSONObject st = steps.getJSONObject(i);
			if (after) {
				JSONObject o = new JSONObject().put("stepId", st.getInt("stepId")).put("stepType", st.getInt("stepType"))
						.put("stepName", st.getString("stepName"));
				if (st.getInt("stepType") == 4) {
					JSONArray child = new JSONArray();
					JSONArray cs = st.getJSONArray("child");
					for (int k = 0; k < cs.length(); k++) {
						JSONObject c = cs.getJSONObject(k);
						child.put(new JSONObject().put("stepId", c.getInt("stepId")).put("stepName", c.getString("stepName"))
								.put("operator", users(s, c.getJSONArray("handlers"))));
					}
					o.put("child", child).put("convergenenUname", users(s, st.getJSONArray("convergence")));
				} else if (st.getInt("stepType") != 3) {
					o.put("operator", users(s, st.getJSONArray("handlers")));
				}
				data.put(o);
			}
			after = after || st.getInt("stepId") == stepId;
		}
		return data;
	}

	private static void stepRow(OfficeServer s, StringBuilder rows, JSONObject st, JSONObject f, String indent) throws Exception {
		StringBuilder who = new StringBuilder();
		String state = "";
		if (f != null) {
			JSONArray recs = f.getJSONArray("records");
			for (int i = 0; i < recs.length(); i++) {
				JSONObject rec = recs.getJSONObject(i);
				if (rec.getInt("stepId") == st.getInt("stepId")) {
					who.append(who.length() > 0 ? "，" : "").append(name(s, rec.getInt("uid")));
					state = rec.getInt("done") == 0 ? "办理中" : "已办理（" + rec.getString("time") + "）";
				}
			}
		} else if (st.has("handlers")) {
			JSONArray h = st.getJSONArray("handlers");
			for (int i = 0; i < h.length(); i++) who.append(i > 0 ? "，" : "").append(name(s, h.getInt(i)));
		}
		if (f != null && st.optInt("stepType") == 3 && f.getString("status").equals("已结束")) state = "已归档";
		rows.append("<tr><td>").append(indent).append(ModulesApi.esc(st.getString("stepName"))).append("</td><td>")
				.append(ModulesApi.esc(who.toString())).append("</td><td>").append(state).append("</td></tr>");
	}

	private static JSONObject addRecord(OfficeServer s, JSONObject f, int stepId, int uid) throws Exception {
		JSONObject rec = new JSONObject().put("uStepId", s.newId()).put("stepId", stepId).put("uid", uid).put("done", 0).put("time", now());
		f.getJSONArray("records").put(rec);
		return rec;
	}

	private static void event(OfficeServer s, JSONObject f, JSONObject rec, int uid, String action, String say) throws Exception {
		JSONObject t = template(s, f.getInt("flowId"));
		JSONObject st = step(t, rec.getInt("stepId"));
		if (st == null) st = childStep(parentOf(t, rec.getInt("stepId")), String.valueOf(rec.getInt("stepId")));
		f.getJSONArray("events").put(new JSONObject().put("time", now()).put("uid", uid)
				.put("stepName", st.getString("stepName")).put("action", action).put("say", say));
	}

	/** The first open record of uid, or of anyone when uid is -1. */
	static JSONObject openRecord(JSONObject f, int uid) throws Exception {
		JSONArray recs = f.getJSONArray("records");
		for (int i = 0; i < recs.length(); i++) {
			JSONObject rec = recs.getJSONObject(i);
			if (rec.getInt("done") == 0 && (uid == -1 || rec.getInt("uid") == uid)) return rec;
		}
		return null;
	}

	private static JSONObject myOpenRecord(JSONObject f, int uStepId, int uid) throws Exception {
		JSONObject rec = record(f, uStepId);
		return rec != null && rec.getInt("done") == 0 && rec.getInt("uid") == uid ? rec : null;
	}

	private static JSONObject record(JSONObject f, int uStepId) throws Exception {
		JSONArray recs = f.getJSONArray("records");
		for (int i = 0; i < recs.length(); i++) {
			if (recs.getJSONObject(i).getInt("uStepId") == uStepId) return recs.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject template(OfficeServer s, int flowId) {
		return s.find("flowTemplates", "flowId", flowId);
	}

	/** A top-level step of the template. */
	private static JSONObject step(JSONObject t, int stepId) throws Exception {
		JSONArray steps = t.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++) {
			if (steps.getJSONObject(i).getInt("stepId") == stepId) return steps.getJSONObject(i);
		}
		return null;
	}

	/** The concurrent step that has stepId as a child, or null. */
	private static JSONObject parentOf(JSONObject t, int stepId) throws Exception {
		JSONArray steps = t.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++) {
			if (childStep(steps.getJSONObject(i), String.valueOf(stepId)) != null) return steps.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject childStep(JSONObject st, String stepId) throws Exception {
		JSONArray child = st.optJSONArray("child");
		for (int i = 0; child != null && i < child.length(); i++) {
			if (child.getJSONObject(i).optString("stepId").equals(stepId)) return child.getJSONObject(i);
		}
		return null;
	}

	private static boolean has(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optString(i).equals(value)) return true;
		}
		return false;
	}

	/** [{uid, name}] of the users among the uids. */
	private static JSONArray users(OfficeServer s, JSONArray uids) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < uids.length(); i++) {
			JSONObject u = s.user(uids.getInt(i));
			if (u != null) a.put(new JSONObject().put("uid", u.getInt("uid")).put("name", u.getString("truename")));
		}
		return a;
	}

	/** The names that a selector field shows for its comma-separated ids. */
	private static String labels(OfficeServer s, String type, String value) {
		String key = type.equals("user") ? "users" : type.equals("dept") ? "depts" : type.equals("station") ? "stations"
				: type.equals("job") ? "jobs" : null;
		if (key == null || value.isEmpty()) return value;
		StringBuilder sb = new StringBuilder();
		for (String id : value.split(",")) {
			JSONObject o = s.find(key, key.equals("users") ? "uid" : "id", id.trim());
			sb.append(sb.length() > 0 ? "," : "").append(o == null ? id : o.optString(key.equals("users") ? "truename" : "name"));
		}
		return sb.toString();
	}

	private static String name(OfficeServer s, int uid) {
		JSONObject u = s.user(uid);
		return u == null ? "" : u.optString("truename");
	}

	private static String flowName(OfficeServer s, JSONObject f) {
		return template(s, f.optInt("flowId")).optString("flowName");
	}

	private static String title(JSONObject t, JSONObject f) throws Exception {
		return "<h3>" + ModulesApi.esc(t.getString("flowName")) + (f == null ? "" : "（" + f.getString("flowNumber") + "）") + "</h3>";
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private static JSONArray page(List<JSONObject> rows, OfficeServer.Request r) {
		JSONArray a = new JSONArray();
		int start = Math.max(0, r.getInt("start", 0));
		int limit = r.getInt("limit", 15);
		for (int i = start; i < rows.size() && i < start + limit; i++) a.put(rows.get(i));
		return a;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("success", true).put("msg", "");
	}

	private static JSONObject fail(String msg) throws Exception {
		return new JSONObject().put("success", false).put("msg", msg);
	}
}
