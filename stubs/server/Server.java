// Stand-in for the app's cloud server: accounts, devices, notices, messages and files, all kept in memory.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

public class Server {
	static final Charset UTF8 = Charset.forName("UTF-8"), ISO = Charset.forName("ISO-8859-1");
	static final int PAGE = 10;
	static final List<String> FAN = Arrays.asList("manulsleep", "manulmute", "manulone", "manultwo", "manulthree", "manulfour");

	static class User { String id, mobile, pwd, nick, avatar = ""; }

	static class Device {
		String id, type, name, ip, wifi, wifipwd, mac, pin;
		char[] frame;
		Map<String, Integer> members = new LinkedHashMap<String, Integer>();
	}

	static class Err extends RuntimeException {
		Err(String msg) { super(msg); }
	}

	static Map<String, Object> data;
	static Map<String, User> users = new LinkedHashMap<String, User>();
	static Map<String, Device> devices = new LinkedHashMap<String, Device>();
	static Map<String, String> tokens = new HashMap<String, String>(), sms = new HashMap<String, String>();
	static Map<String, Set<String>> favs = new HashMap<String, Set<String>>();
	static List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>(), pictures = new ArrayList<Map<String, Object>>(),
			feedback = new ArrayList<Map<String, Object>>();
	static Map<String, byte[]> files = new HashMap<String, byte[]>();
	static Random random = new Random();
	static int seq = 1000;

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9990;
		File dir = new File(args.length > 1 ? args[1] : ".");
		data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), UTF8));
		for (Object f : (List<Object>) data.get("files")) {
			files.put((String) f, Files.readAllBytes(new File(dir, (String) f).toPath()));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				serve(x);
			}
		});
		server.start();
		System.out.println("server on 127.0.0.1:" + port);
		System.out.flush();
	}

	static void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = x.getRequestBody().read(buf)) > 0;) in.write(buf, 0, n);
		byte[] out;
		String type = "application/json; charset=utf-8";
		if (path.startsWith("/files/")) {
			out = files.get(path.substring(7));
			type = URLConnection.guessContentTypeFromName(path);
		} else {
			Map<String, Object> reply;
			try {
				reply = call(path.replaceAll("/$", ""), x, in.toByteArray());
			} catch (Err e) {
				reply = map("code", 0, "msg", e.getMessage());
			}
			out = reply == null ? null : Json.write(reply).getBytes(UTF8);
		}
		System.err.println(x.getRequestMethod() + " " + path + (out == null ? " 404" : ""));
		x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		if (out == null) {
			x.sendResponseHeaders(404, -1);
		} else {
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
		}
		x.close();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> call(String path, HttpExchange x, byte[] body) {
		Map<String, Object> p = new HashMap<String, Object>();
		byte[] file = null;
		String fileName = "";
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/")) {
			String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
			for (String part : new String(body, ISO).split(Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h), value = part.substring(h + 4, part.length() - 2);
				String name = attr(head, "name");
				if ("file".equals(name)) {
					file = value.getBytes(ISO);
					fileName = attr(head, "filename");
				} else {
					p.put(name, new String(value.getBytes(ISO), UTF8));
				}
			}
		} else if (body.length > 0) {
			p = (Map<String, Object>) Json.parse(new String(body, UTF8));
		}
		User u;
		Device d;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		switch (path) {
		case "/api/appuser/mobilecode":
			u = byMobile(s(p, "mobile"));
			if ("1".equals(s(p, "smstype")) && u != null) throw new Err("该手机号已注册");
			if ("2".equals(s(p, "smstype")) && u == null) throw new Err("该手机号未注册");
			String code = String.format("%06d", random.nextInt(1000000));
			sms.put(s(p, "smstype") + s(p, "mobile"), code);
			System.out.println("SMS " + s(p, "mobile") + " " + code);
			System.out.flush();
			return ok(null);
		case "/api/appuser/add":
			if (byMobile(s(p, "mobile")) != null) throw new Err("该手机号已注册");
			checkSms("1", s(p, "mobile"), s(p, "shortmessage"));
			u = new User();
			u.id = next();
			u.mobile = s(p, "mobile");
			u.pwd = s(p, "password");
			u.nick = u.mobile;
			users.put(u.id, u);
			return ok(null);
		case "/api/appuser/login":
			u = byMobile(s(p, "username"));
			if (u == null) throw new Err("该手机号未注册");
			if (!u.pwd.equals(s(p, "pwd"))) throw new Err("密码错误");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, u.id);
			return ok(map("token", token, "sysuserid", u.id, "nickname", u.nick, "imageurl", u.avatar));
		case "/api/appuser/edit":
			u = user(p);
			String auth = x.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !u.id.equals(tokens.get(auth.replaceFirst("^Bearer ", "")))) throw new Err("登录已失效，请重新登录");
			if (p.containsKey("nickname")) u.nick = s(p, "nickname");
			if (p.containsKey("imageurl")) u.avatar = s(p, "imageurl");
			return ok(null);
		case "/api/appuser/editpwd":
			u = user(p);
			if (!u.pwd.equals(s(p, "oldpassword"))) throw new Err("原密码错误");
			u.pwd = s(p, "newpassword");
			return ok(null);
		case "/api/appuser/changepassword":
			u = byMobile(s(p, "mobile"));
			if (u == null) throw new Err("该手机号未注册");
			checkSms("2", u.mobile, s(p, "shortmessage"));
			u.pwd = s(p, "password");
			return ok(null);
		case "/api/appuser/import":
			Map<String, Object> r = ok(null);
			r.put("url", store(file, fileName));
			return r;
		case "/api/appuser/addimage":
			u = user(p);
			pictures.add(0, map("user", u.id, "imageid", next(), "imageurl", store(file, fileName), "createdtime", now()));
			return ok(null);
		case "/api/appuser/getimage":
			for (Map<String, Object> m : pictures) {
				if (m.get("user").equals(s(p, "sysuserid"))) {
					list.add(map("imageid", m.get("imageid"), "imageurl", url(x, m.get("imageurl")), "createdtime", m.get("createdtime")));
				}
			}
			return ok(list);
		case "/api/device/adddevice":
			u = user(p);
			for (Device e : devices.values()) {
				if (e.mac.equals(s(p, "devicemac"))) throw new Err("该设备已被添加，请扫描设备二维码申请使用");
			}
			d = new Device();
			d.id = next();
			d.type = s(p, "devicetype");
			d.name = s(p, "devicename");
			d.ip = s(p, "deviceip");
			d.wifi = s(p, "wifiname");
			d.wifipwd = s(p, "wifipwd");
			d.mac = s(p, "devicemac");
			d.pin = s(p, "devicepin");
			d.frame = (d.type.endsWith("S9") ? "$B27|000200350000080000050|000" : "$A27|00020035000000004500600080000|000").toCharArray();
			d.members.put(u.id, 1);
			devices.put(d.id, d);
			return ok(null);
		case "/api/device/getmydevice":
			u = user(p);
			for (Device e : devices.values()) {
				Integer role = e.members.get(u.id);
				if (role != null && role != 2) {
					list.add(map("deviceid", e.id, "devicename", e.name, "devicetype", e.type, "deviceip", e.ip, "wifiname", e.wifi,
							"devicemac", e.mac, "isadmin", role, "devicepin", e.pin));
				}
			}
			return ok(list);
		case "/api/device/updatedevice":
			device(p).name = s(p, "devicename");
			return ok(null);
		case "/api/device/deletedevice":
			d = device(p);
			Integer role = d.members.get(s(p, "sysuserid"));
			if (role == null) throw new Err("该用户未绑定此设备");
			if (role == 1) devices.remove(d.id);
			else d.members.remove(s(p, "sysuserid"));
			return ok(null);
		case "/api/device/updatedeviceip":
			for (Device e : devices.values()) {
				if (e.mac.equals(s(p, "devicemac"))) {
					e.ip = s(p, "deviceip");
					return ok(null);
				}
			}
			throw new Err("设备不存在");
		case "/api/device/applybindingdevice":
			d = device(p);
			u = user(p);
			if (d.members.containsKey(u.id)) throw new Err("您已申请或已绑定此设备");
			d.members.put(u.id, 2);
			notice(d.members.keySet().iterator().next(), u.nick + " 申请使用设备“" + d.name + "”", d.id, 2);
			return ok(null);
		case "/api/device/acceptapply":
			d = device(p);
			if (!Integer.valueOf(2).equals(d.members.get(s(p, "sysuserid")))) throw new Err("没有该用户的申请");
			d.members.put(s(p, "sysuserid"), 0);
			notice(s(p, "sysuserid"), "您使用设备“" + d.name + "”的申请已通过", d.id, 1);
			return ok(null);
		case "/api/device/getuserdevice":
			for (Map.Entry<String, Integer> e : device(p).members.entrySet()) {
				u = users.get(e.getKey());
				Map<String, Object> m = map("sysuserid", u.id, "sysusernickname", u.nick, "isadmin", e.getValue());
				if (!u.avatar.isEmpty()) m.put("sysuserimageurl", url(x, u.avatar));
				list.add(m);
			}
			return ok(list);
		case "/api/sysmessage/getnotice":
			for (Map<String, Object> m : notices) {
				if (m.get("user").equals(s(p, "sysuserid"))) {
					m = new LinkedHashMap<String, Object>(m);
					m.remove("user");
					list.add(m);
				}
			}
			return ok(page(list, p));
		case "/api/device/devicecontrol":
			d = null;
			for (Device e : devices.values()) {
				if (e.pin.equals(s(p, "devicepin")) && e.type.equals(s(p, "devicetype"))) d = e;
			}
			if (d == null) throw new Err("设备不存在");
			control(d, s(p, "commandname"), s(p, "commandvalue"));
			System.out.println("CONTROL " + d.pin + " " + s(p, "commandname") + " " + s(p, "commandvalue"));
			System.out.flush();
			return ok(null);
		case "/api/device/getdevicebyid":
			return ok(map("devicedata", new String(device(p).frame)));
		case "/api/sysmessage/getsysmessagelist":
			Set<String> fav = favs(s(p, "sysuserid"));
			for (Object o : (List<Object>) data.get("messages")) {
				Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) o);
				if ("2".equals(s(p, "sysmessagestatus")) && !fav.contains(m.get("sysmessageid"))) continue;
				Object image = m.remove("image");
				if (image != null) m.put("imageList", Arrays.asList(map("imageurl", url(x, "/files/" + image))));
				list.add(m);
			}
			return ok(page(list, p));
		case "/api/sysmessage/isfav":
			if (!favs(s(p, "sysuserid")).contains(s(p, "sysmessageid"))) throw new Err("未收藏");
			return ok(null);
		case "/api/sysmessage/addfavorite":
			favs(s(p, "sysuserid")).add(s(p, "sysmessageid"));
			return ok(null);
		case "/api/sysmessage/deletefavorite":
			if (!favs(s(p, "sysuserid")).remove(s(p, "sysmessageid"))) throw new Err("未收藏");
			return ok(null);
		case "/api/sysmessage/getuserdirection":
			Object guide = ((Map<String, Object>) data.get("guides")).get(s(p, "devicetype"));
			if (guide != null) list.add(map("directioncontent", guide));
			return ok(list);
		case "/api/setting/getHelpCenter":
			return ok(page((List<Map<String, Object>>) data.get("faq"), p));
		case "/api/setting/addUserFeedBack":
			feedback.add(p);
			System.out.println("FEEDBACK " + s(p, "sysuserid") + " " + s(p, "mobile") + " " + s(p, "feedbackcontent"));
			System.out.flush();
			return ok(null);
		case "/api/setting/getAppVersion":
			Map<String, Object> v = new LinkedHashMap<String, Object>((Map<String, Object>) data.get("version"));
			v.put("versiondownurl", url(x, v.get("versiondownurl")));
			return ok(v);
		}
		return null;
	}

	static void control(Device d, String command, String value) {
		char[] f = d.frame;
		boolean s9 = d.type.endsWith("S9");
		switch (command) {
		case "poweron": case "poweroff":
			f[5] = command.equals("poweron") ? '1' : '0';
			break;
		case "lockon": case "lockoff":
			f[6] = command.equals("lockon") ? '1' : '0';
			break;
		case "cancelmute":
			if (f[8] == '1') f[8] = '2';
			break;
		case "settimer":
			f[s9 ? 20 : 32] = (char) ('0' + Integer.parseInt(value));
			break;
		case "lighton": case "lightoff":
			if (!s9) f[31] = command.equals("lighton") ? '1' : '0';
			break;
		case "lightsetting":
			if (s9) value.getChars(0, 3, f, 23);
			break;
		case "lightcolor": case "modeauto": case "modesleep": case "modespray":
			break;
		default:
			if (FAN.indexOf(command) < 0) throw new Err("不支持的命令");
			f[8] = (char) ('0' + FAN.indexOf(command));
		}
	}

	static String s(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		Map<String, Object> m = map("code", 1, "msg", "成功");
		if (data != null) m.put("data", data);
		return m;
	}

	static List<Map<String, Object>> page(List<Map<String, Object>> list, Map<String, Object> p) {
		int from = Math.min(list.size(), PAGE * Integer.parseInt(s(p, "pageNum").isEmpty() ? "0" : s(p, "pageNum")));
		return list.subList(from, Math.min(list.size(), from + PAGE));
	}

	static User byMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) return u;
		}
		return null;
	}

	static User user(Map<String, Object> p) {
		User u = users.get(s(p, "sysuserid"));
		if (u == null) throw new Err("用户不存在");
		return u;
	}

	static Device device(Map<String, Object> p) {
		Device d = devices.get(s(p, "deviceid"));
		if (d == null) throw new Err("设备不存在");
		return d;
	}

	static void checkSms(String type, String mobile, String code) {
		if (!code.equals(sms.get(type + mobile))) throw new Err("验证码错误");
		sms.remove(type + mobile);
	}

	static Set<String> favs(String user) {
		if (!favs.containsKey(user)) favs.put(user, new LinkedHashSet<String>());
		return favs.get(user);
	}

	static void notice(String user, String title, String deviceId, int type) {
		notices.add(0, map("user", user, "noticetitle", title, "createdtime", now(), "deviceid", deviceId, "noticetype", type, "noticestatus", 0));
	}

	static String store(byte[] file, String fileName) {
		if (file == null) throw new Err("没有上传文件");
		String name = next() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg");
		files.put(name, file);
		return "/files/" + name;
	}

	static String url(HttpExchange x, Object path) {
		return "http://" + x.getRequestHeaders().getFirst("Host") + path;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String next() {
		return String.valueOf(++seq);
	}

	static String attr(String head, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : "";
	}
}
