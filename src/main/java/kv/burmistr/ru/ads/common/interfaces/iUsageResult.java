/*
 * Generic supplier that takes no argument and returns a value.
 */
package kv.burmistr.ru.ads.common.interfaces;

public interface iUsageResult <T>{
    T apply();
}
