package com.evvavio;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evvavio.common.SysApplication;
import com.evvavio.vsxsetup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends WithStandIns {

    @Test
    public void manifestStartsTheApplicationThenMainScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SysApplication);
        MainActivity main = TestApp.launch();
        for (int id : new int[]{R.id.scan, R.id.btn_edit, R.id.btn_hub, R.id.btn_edit_hub}) {
            assertTrue(main.findViewById(id).isShown());
        }
        String version = ((TextView) main.findViewById(R.id.tv_copyRight)).getText().toString();
        // Passing the text as the message shows the actual line when the check fails.
        assertTrue(version, version.contains("3.4.2"));
    }
}
