package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLoginScreen() throws Exception {
        App.start();
        assertEquals(RegisterScreen.class, App.firstScreen);
    }
}
