/*
 * Holds the shared UART driver that YLE280API uses; it starts null.
 */
package com.example.yle280_demo;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class MyApp extends Application {
	public  static CH34xUARTDriver uartDriver = null;

}
