/*
 * Sends queries, commands and messages to a peer CommonInterface, after checking that each code
 * lies in the band for its kind: 1000–1999 for queries, 2000–2999 for commands and 3000–3999 for
 * messages. A code outside its band throws RuntimeException before the peer is called, so a code
 * meant for one kind can never reach the handler of another. A query hands its answer back through
 * a caller-owned StringBuffer, which setResult overwrites. A command answers with the int the peer
 * returns, and a message answers with nothing. Every member is static, so the class is used
 * without an instance.
 */
package com.talvadex.dynamicload.sample.docommon;

public abstract class CommonInterfaceManager {

    protected static interface CommonInterface {
        //
        // This method is called whenever there is a Query message
        // This is a synchronized call, after user process the Query
        // method MUST set answer to the input parameter result.
        //
        // Note:
        // Each Query Code and Interface pair MUST be matched, Caller and
        // Receiver MUST care about the Query Code carefully.
        //
        int onQuery(int querycode, StringBuffer result);

        //
        // This method is called whenever there is a Command message
        // This is a synchronized call, after user finished process the Command
        // method use it's return value to answer the caller.
        //
        // NOTE:
        // Each CMD Code and Interface pair MUST be matched, Caller and
        // Receiver MUST care about the CMD Code carefully.
        //
        int onCommand(int cmdcode, String command);

        //
        // This method is called whenever there is a Msg message
        //
        // NOTE:
        // Each Message Code and Interface pair MUST be matched, Caller and
        // Receiver MUST care about the Message Code carefully.
        //
        void onMessage(int msgcode, String message);
    }

    //
    // Call peer interface's onQuery() method
    //
    // querycode MUST be in the range of 1000~1999, which is for Query Code
    //
    public static int postQuery(CommonInterface comiface, int querycode, StringBuffer result) {

        // if comiface not be set, NullPointerException will throw
        assert (comiface != null);

        // check QueryCode correctly
        if ((querycode < 1000) || (querycode > 1999))
            throw new RuntimeException("Bad Query Code " + querycode);

        // The peer writes its answer into result in place, and its int return goes back to the
        // caller unchanged; for example, postQuery(p, 1500, buf) reaches p.onQuery(1500, buf),
        // while 999 or 2000 throw before the call.
        int ret = comiface.onQuery(querycode, result);

        return ret;
    }

    //
    // Call peer interface's onCommand() method
    //
    // cmdcode MUST be in the range of 2000~2999, which is for Command Code
    //
    public static int postCommand(CommonInterface comiface, int cmdcode, String command) {

        // if comiface not be set, NullPointerException will throw
        assert (comiface != null);

        // check CommandCode correctly
        if ((cmdcode < 2000) || (cmdcode > 2999))
            throw new RuntimeException("Bad Command Code " + cmdcode);

        // Both ends of the band are accepted: 2000 and 2999 pass, while 1999 and 3000 throw.
        int ret = comiface.onCommand(cmdcode, command);

        return ret;
    }

    //
    // Call peer interface's onMessage() method
    //
    // msgcode MUST be in the range of 3000~3999, which is for Msg Code
    //
    public static void postMessage(CommonInterface comiface, int msgcode, String message) {

        // if comiface not be set, NullPointerException will throw
        assert (comiface != null);

        // check MsgCode correctly
        if ((msgcode < 3000) || (msgcode > 3999))
            throw new RuntimeException("Bad Message Code " + msgcode);

        // Nothing flows back to the caller, but an exception thrown by the peer's onMessage still
        // propagates through here.
        comiface.onMessage(msgcode, message);
    }

    /**
     * A peer uses this inside onQuery to replace the whole buffer; with buf "old", result "new"
     * leaves "new", while a null result leaves "old" untouched.
     */
    public static void setResult(StringBuffer buf, String result) {
        if (result != null) {
            buf.setLength(0);
            buf.append(result);
        }
    }

}
