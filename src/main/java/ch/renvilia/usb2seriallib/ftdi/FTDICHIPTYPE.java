/*
 * Package-private list of chip kinds; the constants carry no values.
 */
package ch.renvilia.usb2seriallib.ftdi;

enum FTDICHIPTYPE
{
  FT232RL, FT2232C, FT232H, FT2232D, FT2232HL, FT4232HL, FT230X, CDC
};
