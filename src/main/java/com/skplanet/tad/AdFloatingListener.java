package com.skplanet.tad;

/**
 * AdFloatingListener
 * 
 * AdFloating의 이벤트를 받는 리스너. AdListener와 같은 콜백을 가진다.
 */
public interface AdFloatingListener extends AdListener {
}
