/*
 * Declares an empty class with no fields or methods.
 */
package com.ixlezo.ixlezo.widget;

public class AppointmentWidgetDAO {

}
