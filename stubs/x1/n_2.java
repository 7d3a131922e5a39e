// Stand-in for the Flutter engine's method-call handler.
package x1;

import g1.j_2;

public interface n_2 {
    void t(m_2 call, j_2 result);
}
