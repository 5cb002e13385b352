package com.beldania.s40thieves;

import java.io.Serializable;

public class Card implements Serializable {
    /**
     * Drawable names of the suits, in the order of MainActivity.backgndImg.
     */
    static final String[] suitName = {"diamonds", "clubs", "hearts", "spades"};
    static final String[] rankNames = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    /**
     * Indexed by a deal character minus 43 ('+'): {card, suit} of its base64 value v, which is
     * suit v / 13 and card v % 13. Only the digits A-Z and a-z (0..51) stand for cards.
     */
    static final int[][] b64toCard = new int[80][];
    static {
        String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int v = 0; v < 52; v++)
            b64toCard[digits.charAt(v) - 43] = new int[]{v % 13, v / 13};
    }

    int suit;
    int card;

    public Card(int suit, int card) {
        this.suit = suit;
        this.card = card;
    }

    /**
     * Rank and suit letter padded to three characters, e.g. "10H" or "AD ".
     */
    static String card2Str(Card c) {
        return String.format("%-3s", rankNames[c.card] + "DCHS".charAt(c.suit));
    }

    boolean isOneAbove(Card other) {
        return suit == other.suit && card == other.card + 1;
    }
}
