// Stand-in for the rate-prompt library's dialog options (member under the short name the app sets).
package a.a.a;

public final class c {
    /** String resource of the prompt's message. */
    public int g_3;
}
