// Stand-in for the no-internet alert library (not served here).
package a.a.a.a;

/**
 * Hears a tap on the "no internet" alert.
 */
public interface a_2 {

    void a(com.d.a.c alert);
}
