package rhen.taxiandroid.ngui

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.OrderRecord

/** Offer of a pre-booked order; with "freeorder" the reserved order chosen from the list. */
class frmReservOrderPredlag : OfferActivity() {
    override fun freeOrder(session: Session) = session.reservOrder
    override fun take(session: Session, order: OrderRecord, minutes: Int) = session.takeReservOrder(order)
}
