/*
 * Lets dialog fragments reach the host activity's serial port service by casting getActivity().
 */
package ch.renvilia.readerplusmanager.ui;

import ch.renvilia.readerplusmanager.SerialPortService;

interface ReaderPlusManagerFragmentActivityListener {
    SerialPortService getSerialPortService();
}
