package com.beldania.s40thieves;

import static com.beldania.s40thieves.Host.column;
import static com.beldania.s40thieves.Host.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayTest {
    // Base64 values: suit * 13 + card, suits diamonds, clubs, hearts, spades.
    static final int ACE_D = 0, TWO_D = 1, THREE_D = 2, FOUR_D = 3, FIVE_C = 17, SIX_C = 18, NINE_C = 21,
            TWO_H = 27, NINE_H = 34, SEVEN_S = 45, EIGHT_S = 46, NINE_S = 47, TEN_S = 48, JACK_S = 49;
    static final String DEAL = Host.deal(new int[][]{
            {column(0, 0), ACE_D}, {column(0, 1), TWO_D}, {column(0, 2), THREE_D}, {column(0, 3), FOUR_D},
            {column(1, 0), FIVE_C}, {column(2, 0), SIX_C}, {column(3, 0), NINE_H},
            {column(4, 0), SEVEN_S}, {column(4, 1), EIGHT_S}, {column(5, 0), NINE_S},
            {column(6, 0), TWO_H}, {column(6, 1), NINE_C}, {column(7, 0), JACK_S}, {40, TEN_S}});
    static final String MOVES = "S->W(10S);T[0]->F[0]";

    @Test
    public void explore() throws Exception {
        MainActivity a = Host.startWithGame(DEAL, MOVES);
        System.out.println(Host.table(a));
        a.stock.performClick();
        Host.settle(a);
        System.out.println(Host.table(a));
        Host.drag(a, top(a.tabCol[1]), a.tabCol[2]);
        System.out.println(Host.table(a));
        Host.doubleTap(a, top(a.tabCol[0]));
        System.out.println(Host.table(a));
        Host.fling(a, top(a.tabCol[0]));
        System.out.println(Host.table(a));
        System.out.println(a.currState.movesToHere);
    }
}
