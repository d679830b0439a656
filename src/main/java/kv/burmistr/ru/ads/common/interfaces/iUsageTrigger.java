/*
 * Argument-less action that takes nothing and returns nothing.
 */
package kv.burmistr.ru.ads.common.interfaces;

public interface iUsageTrigger {
    void apply();
}
