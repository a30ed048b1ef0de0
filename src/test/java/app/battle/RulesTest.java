package app.battle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {
    @Test
    public void triangleSumAddsOneToN() {
        assertEquals(10, GameLevel.triangleSum(4));
        assertEquals(0, GameLevel.triangleSum(0));
    }
}
