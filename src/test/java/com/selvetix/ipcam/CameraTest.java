package com.selvetix.ipcam;

import com.selvetix.ipcam.host.CameraStandIn;

import org.junit.After;
import org.junit.Before;

/** Tests that talk to a camera: a camera stand-in on this machine for each test. */
abstract class CameraTest {
    protected CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        camera = CameraStandIn.start();
    }

    @After
    public void stopCamera() throws Exception {
        camera.close();
    }
}
