package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoReachesMusicPromptThenTitle() {
        Play p = new Play();
        assertTrue(Play.waitFor(() -> p.screen.state == 9));
        assertEquals("是否开始音乐?", p.screen.message);
        p.press(-7);
        assertTrue(Play.waitFor(() -> p.screen.state == 60));
        assertNotNull(p.screen.game.arena);
        assertEquals("继续游戏", p.screen.game.options[p.screen.game.optionIndex]);
    }
}
