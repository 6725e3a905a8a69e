package cc.selnobex.kone.core
