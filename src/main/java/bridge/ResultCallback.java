/*
 * The type under which WebTask keeps where its reply to the page goes; ReplyProxyPeer is the reply
 * proxy's peer of this type.
 */
package bridge;

public abstract class ResultCallback {
}
