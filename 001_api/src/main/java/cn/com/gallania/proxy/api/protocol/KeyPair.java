/*
 * Generic serializable holder for two values with bean accessors; valIsTrue returns true only when
 * both are non-null, so a half-filled pair counts as invalid.
 */
package cn.com.gallania.proxy.api.protocol;

import java.io.Serializable;

/**
 * 通用的键值对实体
 *
 */
public class KeyPair<K, V> implements Serializable {

    private K firstOne;


    private V secondOne;

    public K getFirstOne() {
        return firstOne;
    }

    public void setFirstOne(K firstOne) {
        this.firstOne = firstOne;
    }

    public V getSecondOne() {
        return secondOne;
    }

    public void setSecondOne(V secondOne) {
        this.secondOne = secondOne;
    }

    public boolean valIsTrue(){
        return null != firstOne && null != secondOne;
    }

}
