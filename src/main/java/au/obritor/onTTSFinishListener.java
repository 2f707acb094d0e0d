/*
 * Single-method callback interface; implementers supply the onFinish action.
 */
package au.obritor;

public interface onTTSFinishListener {
    void onFinish();
}
