/*
 * Holds one position of a solitaire layout (ten tableau columns, eight foundations, a stock and a
 * waste) and links positions into a search tree. A position is either decoded from a setup string
 * or built from existing piles. replicateThis derives a child with copied piles, so changing the
 * child's piles leaves the parent's unchanged. Cost, generation and parent trace the path back to
 * the root.
 */
package com.beldania.s40thieves;

import java.io.Serializable;
import java.util.ArrayDeque;

public class State implements Serializable {
    int cost;
    State parent;
    int childCount, generation;

    ArrayDeque<String> movesToHere = new ArrayDeque<>();
    /**
     * Fixed suit index per foundation slot; the four values repeat, so slots i and i+4 share a
     * suit index.
     */
    final byte[] foundationSuit = {0,1,2,3,0,1,2,3};
    ArrayDeque<Card> stock, waste;
    ArrayDeque<Card>[] foundations, tableau;

    public State(String b64setup) {
        byte[] b64setupInBytes = b64setup.getBytes();
        tableau = new ArrayDeque[10];
        for (int i = 0; i < 10; i++)
            tableau[i] = new ArrayDeque();
        int nthCard = 0;
        // each setup character encodes one card; the first 40 are dealt to the tableau, the rest go to the stock
        for (int row = 0; row < 4; row++)
            for (int i = 0; i < 10; i++)
                tableau[i].push(new Card(Card.b64toCard[b64setupInBytes[nthCard]-43][1], Card.b64toCard[b64setupInBytes[nthCard++]-43][0]));
        stock = new ArrayDeque<>();
        // The string must hold at least 104 characters: 40 go to the tableau and the remaining 64
        // to the stock.
        while (nthCard < 104)
            stock.add(new Card(Card.b64toCard[b64setupInBytes[nthCard]-43][1], Card.b64toCard[b64setupInBytes[nthCard++]-43][0]));
        waste = new ArrayDeque();
        foundations = new ArrayDeque[8];
        for (int i = 0; i < 8; i++)
            foundations[i] = new ArrayDeque();
    }

    public State(ArrayDeque<Card>[] tableau, ArrayDeque<Card> stock, ArrayDeque<Card> waste, ArrayDeque<Card>[] foundations) {
        this.tableau = tableau;
        this.stock = stock;
        this.waste = waste;
        this.foundations = foundations;
        // Cost and parent are not set here, so they keep their defaults of 0 and null.
        this.childCount = this.generation = 0;
    }

    State replicateThis() {
        ArrayDeque<Card> replicatedTableau[] = new ArrayDeque[10];
        for (int i = 0; i < 10; i++)
            replicatedTableau[i] = new ArrayDeque<>(tableau[i]);
        ArrayDeque<Card> replicatedStock = new ArrayDeque<>(stock);
        ArrayDeque<Card> replicatedWaste = new ArrayDeque<>(waste);
        ArrayDeque<Card> replicatedFoundation[] = new ArrayDeque[8];
        for (int i=0; i<8; i++)
            replicatedFoundation[i] = new ArrayDeque<>(foundations[i]);
        // The new deques hold the same Card objects as the parent's, but in separate containers.
        // Cost and generation each rise by one per step from the parent.
        State childState = new State(replicatedTableau, replicatedStock, replicatedWaste, replicatedFoundation);
        childState.cost = cost + 1;
        childState.parent = this;
        childState.generation = generation + 1;
        childState.childCount = 0;
        return childState;
    }

    int countEmptyTableauColumns() {
        int count = 0;
        for (int i = 0; i < 10; i++)
            if (tableau[i].isEmpty())
                count++;
        return count;
    }

    boolean isGameEnd() {
        // True only when all eight foundations hold 13 or more cards.
        for (int i = 0; i < 8; i++)
            if (foundations[i].size() < 13)
                return false;
        return true;
    }
}
