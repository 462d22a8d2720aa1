package com.lorredor.kqjsq;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lorredor.view.ProctolDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void firstStartShowsTheAgreement() {
		Robolectric.buildActivity(WelcomeScreen.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProctolDialog);
		assertTrue(dialog.isShowing());
	}
}
