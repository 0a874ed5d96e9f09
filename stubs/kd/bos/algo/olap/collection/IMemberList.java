/* Replacement for the platform's in-memory MDX engine (kd.bos.algo.olap), the members the module calls; see
 * Connection. This file: a list of members. */
package kd.bos.algo.olap.collection;

import kd.bos.algo.olap.Member;

public interface IMemberList extends Iterable<Member> {
}
