package cc.selnobex.kone.app
