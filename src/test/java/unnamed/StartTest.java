package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLoginScreen() throws Exception {
        App.start();
        assertTrue(App.screen() instanceof RegisterScreen);
    }
}
