// Stand-in for the no-internet alert library (not served here).
package a.a.a.a;

/**
 * Hears a tap on the "back online" alert.
 */
public interface b {

    void a(com.d.a.c alert);
}
