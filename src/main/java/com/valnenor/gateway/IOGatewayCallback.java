package com.valnenor.gateway;

import com.prirotix.io.IOModule;
import com.valnenor.provider.IOProvider;

/**
 * Receives gateway open/close, device search and value change events.
 */
public interface IOGatewayCallback {
	public void onUnitChanged(IOModule module, IOValue value);
	public void onValueChanged(IOValue value);
	
	/**
	 * 게이트웨이 장치 검색 시작
	 */
	public void onSearchStarted(IOGateway gateway);
	
	/**
	 * 게이트웨이 장치 검색 종료
	 */
	public void onSearchStoped(IOGateway gateway);	
	
	/**
	 * 프로바이더 검색 진행 상황.
	 * @param type 현재 검색하는 장치의 타입
	 * @param provider 현재 검색하는 장치의 프로바이더
	 * @param unitStatus 장치 상태
	 */
	public void onProviderSearchingProgress(IOGateway gateway, int max, int total, IOUnitType type, IOProvider provider, IOUnitStatus unitStatus);
	
	/**
	 * Called per provider during a search, with its current unit status.
	 */
	public void onProviderSearching(IOGateway gateway, IOProvider provider, IOUnitStatus unitStatus);
	
	/**
	 * 각 프로바이터 검색 시작.  
	 */
	public void onProviderSearchStarted(IOGateway gateway, IOProvider provider);
	
	/**
	 * 각 프로바이터 검색 종료.
	 */
	public void onProviderSearchStoped(IOGateway gateway, IOProvider provider);	
	
	/**
	 * Opening/Opened and Closing/Closed each bracket one transition.
	 */
	public void onOpening(IOGateway gateway);
	
	public void onOpened(IOGateway gateway);	
	
	public void onClosing(IOGateway gateway);
	
	public void onClosed(IOGateway gateway);
}
