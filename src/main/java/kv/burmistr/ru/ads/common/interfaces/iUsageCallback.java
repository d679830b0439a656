/*
 * Generic callback that receives one value and returns nothing.
 */
package kv.burmistr.ru.ads.common.interfaces;

public interface iUsageCallback <T>{
    void apply(T om);
}
