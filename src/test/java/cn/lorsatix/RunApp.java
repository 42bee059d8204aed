package cn.lorsatix;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import cn.lorsatix.base.AppLogin;
import cn.lorsatix.ui.Main;

/**
 * Runs the app under Robolectric from its manifest against the stand-in server: the launcher's login
 * screen, a seeded user's login, the main grid; screenshots of both go to target/screens/.
 * Not part of the test run (surefire leaves it out); run it with: mvn -q test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends ScreenTest {

	@Test
	public void run() throws Exception {
		AppLogin login = Robolectric.buildActivity(AppLogin.class).setup().get();
		loginOnScreen(login, "127.0.0.1:" + server.port(), "zhangsan", "123456");
		// The login screen is still drawable after its tap, before the grid opens.
		shoot(login, "login.png");
		Main main = next(Main.class).get();
		// let the grid's first poll of the server come in
		long end = System.currentTimeMillis() + 1500;
		// The condition depends only on the clock, so the loop just idles the looper for about 1.5
		// s of wall time.
		waitFor(() -> System.currentTimeMillis() > end);
		shoot(main, "main.png");
	}

	private static void shoot(Activity screen, String name) throws Exception {
		View decor = screen.getWindow().getDecorView();
		// Under GraphicsMode NATIVE this canvas really paints pixels. createBitmap throws if the
		// decor has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory; mkdirs creates the folder on first use.
		File file = new File("target/screens", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
