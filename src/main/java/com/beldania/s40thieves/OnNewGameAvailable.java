/*
 * Callback for ServerComm's result: game data with a suit ordering on success, or a failure
 * signal.
 */
package com.beldania.s40thieves;

public interface OnNewGameAvailable {
    void onSuccess(String[] gameData, MainActivity.SuitOrdering game);
    void onFailure();
}
