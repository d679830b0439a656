/*
 * Generic function that maps a value of the second type parameter to the first.
 */
package kv.burmistr.ru.ads.common.interfaces;

public interface iUsageFunction <T, R>{
    T apply(R om);
}
