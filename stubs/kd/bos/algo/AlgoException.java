/* Stand-in for the platform's row-set error (kd.bos.algo.AlgoException). */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    public AlgoException(String message) {
        super(message);
    }
}
