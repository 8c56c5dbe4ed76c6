package com.garneno.buzzpop;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.navigation.BuzzPopSettingActivityGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzShotsProbe extends AppTestBase {
	static void shot(View root, String name) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("/tmp/h2shot_" + name + ".png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test
	public void shots() throws Exception {
		HomeActivity home = startHome();
		String me = AppData.getInstance().hid, a = registerOtherUser("shot-a")[2];
		server.handle("019", params("hid", me, "friend_hid", a), null);
		server.handle("048", params("hid", me, "freq_hid", a, "op", "1"), null);
		device.until(() -> new File(com.garneno.buzzpop.common.Constant.FILE_AVATAR_IMAGE).isFile(), 10000);
		home.findViewById(R.id.iv_home_setting).performClick();
		BuzzPopSettingActivityGroup g = waitFor(BuzzPopSettingActivityGroup.class);
		device.run(500);
		shot(g.getWindow().getDecorView(), "setting");
		g.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lly_setting_contactus).performClick();
		device.run(1500);
		shot(g.getWindow().getDecorView(), "webpage");
		g.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, 4));
		device.run(300);
		g.getLocalActivityManager().getCurrentActivity().findViewById(R.id.lly_setting_profile).performClick();
		ProfileActivity p = waitFor(ProfileActivity.class);
		device.run(500);
		shot(p.getWindow().getDecorView(), "profile");
		((android.widget.EditText) p.findViewById(R.id.edt_profile_id_nick)).setText("abc_1");
		p.findViewById(R.id.edt_profile_id_nick).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		device.run(300);
		shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "confirm");
		ShadowDialog.getLatestDialog().dismiss();
		p.findViewById(R.id.lly_profile_avatar).performClick();
		Activity sel = waitFor(SelectAvatarCaptureMode.class);
		device.run(300);
		shot(sel.getWindow().getDecorView(), "select");
		sel.findViewById(R.id.btn_selavatarmode_cancel).performClick();
		waitFor(ProfileActivity.class);
		p.findViewById(R.id.lly_profile_blocklist).performClick();
		Activity bl = waitFor(BlockListActivity.class);
		device.run(1500);
		shot(bl.getWindow().getDecorView(), "blocklist");
	}
}
