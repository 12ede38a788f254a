package cn.valrano.shop;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubserver.ShopServer;

/**
 * Base of the shell's tests: the statics of a new process, and the stand-in back office as the
 * app's server.
 */
public abstract class ShellTestCase {

    protected android.app.Application app;
    protected ShopServer shop;
    protected String server;

    @Before
    public void startBackOffice() throws Exception {
        ShellSupport.reset();
        app = RuntimeEnvironment.getApplication();
        shop = AppFixture.startShop();
        server = Constants.getSERVER();
    }

    @After
    public void stopBackOffice() {
        shop.stop();
    }
}
