package com.lorredor.kqjsq;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorredor.user.User;
import com.lorredor.user.UserManager;
import com.lorredor.utils.UrlAddress;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers around the running stand-ins (stubs/server, stubs/device): waiting, SMS codes, a signed-in user. */
public final class Stand {
	public static final String SERVER = System.getProperty("kqjsq.server");
	private static final AtomicInteger SEQ = new AtomicInteger();

	private Stand() {
	}

	/** Runs the main looper until the condition holds; the app's HTTP and UDP work runs on other threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A phone number no other test uses. */
	public static String newPhone() {
		return String.format("13%05d%04d", (int) (System.currentTimeMillis() / 1000 % 100000), SEQ.incrementAndGet());
	}

	/** The last SMS code the server stand-in printed for this phone. */
	public static String smsCode(final String phone) {
		final String[] code = new String[1];
		waitFor(() -> {
			for (String line : stubLog("server.log")) {
				String[] p = line.split(" ");
				if (p.length == 3 && p[0].equals("SMS") && p[1].equals(phone)) {
					code[0] = p[2];
				}
			}
			return code[0] != null;
		});
		return code[0];
	}

	public static List<String> stubLog(String name) {
		try {
			return Files.readAllLines(new File(System.getProperty("stubs.log.dir"), name).toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** POSTs a JSON body to the server stand-in, as a test's set-up outside the app. */
	public static JSONObject post(String path, String... keyValues) {
		try {
			JSONObject body = new JSONObject();
			for (int i = 0; i < keyValues.length; i += 2) {
				body.put(keyValues[i], keyValues[i + 1]);
			}
			HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers a new account on the server stand-in. */
	public static String register(String phone, String password) {
		post("/api/appuser/mobilecode/", "mobile", phone, "smstype", "1", "globalroaming", "86");
		post("/api/appuser/add", "mobile", phone, "password", password, "shortmessage", smsCode(phone), "globalroaming", "86");
		return phone;
	}

	/** A fresh UserManager (its singleton outlives each test's application) holding a newly registered, logged-in user. */
	public static User signIn() {
		ReflectionHelpers.setStaticField(UserManager.class, "mUserManager", null);
		final UserManager manager = UserManager.getInstance(RuntimeEnvironment.getApplication());
		final String phone = register(newPhone(), "secret1");
		final boolean[] done = new boolean[1];
		manager.setLoginListener(new UserManager.LoginListener() {
			@Override
			public void onLoginSuccess() {
				done[0] = true;
			}

			@Override
			public void onFailed(String msg) {
				fail(msg);
			}
		});
		User user = new User();
		user.setPhone(phone);
		user.setPassword("secret1");
		user.setGlobalRoaming("86");
		manager.login(user, UrlAddress.LOGIN_URL);
		waitFor(() -> done[0]);
		return manager.getUserData();
	}
}
