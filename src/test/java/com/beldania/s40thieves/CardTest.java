/*
 * Checks the Card model and the game's deal decoding: a 104-character deal becomes ten four-card
 * columns and a 64-card stock, isOneAbove needs the same suit and exactly the next rank, and
 * card2Str pads to three characters.
 */
package com.beldania.s40thieves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardTest {
    @Test
    public void dealDecodesIntoTenColumnsOfFourAndAStockOf64InOrder() {
        StringBuilder deal = new StringBuilder();
        // Both decks in plain order: k and k + 52 give the same character, so place k holds base64
        // value k % 52.
        for (int k = 0; k < 104; k++)
            deal.append(Host.B64.charAt(k % 52));
        State state = new State(deal.toString());
        for (int c = 0; c < 10; c++) {
            assertEquals(4, state.tableau[c].size());
            // the first ten characters lie at the bottom of the columns, the last ten on top
            assertCard(c / 13, c % 13, state.tableau[c].peekLast());
            assertCard((30 + c) / 13, (30 + c) % 13, state.tableau[c].peek());
        }
        assertEquals(64, state.stock.size());
        // Places 40 to 103 form the stock with place 40 on top: value 40 is suit 3 card 1, and 103
        // % 52 = 51 is suit 3 card 12.
        assertCard(3, 1, state.stock.peek());
        assertCard(3, 12, state.stock.peekLast());
        assertTrue(state.waste.isEmpty());
    }

    @Test
    public void isOneAboveNeedsTheSameSuitAndTheNextRank() {
        Card fiveOfClubs = new Card(1, 4);
        assertTrue(new Card(1, 5).isOneAbove(fiveOfClubs));
        assertFalse(fiveOfClubs.isOneAbove(new Card(1, 5)));
        assertFalse(new Card(2, 5).isOneAbove(fiveOfClubs));
        assertFalse(new Card(1, 6).isOneAbove(fiveOfClubs));
    }

    @Test
    public void card2StrNamesRankAndSuitInThreeCharacters() {
        assertEquals("AD ", Card.card2Str(new Card(0, 0)));
        assertEquals("10H", Card.card2Str(new Card(2, 9)));
        assertEquals("KS ", Card.card2Str(new Card(3, 12)));
    }

    private static void assertCard(int suit, int card, Card actual) {
        assertEquals(suit, actual.suit);
        assertEquals(card, actual.card);
    }
}
