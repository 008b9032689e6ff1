package jp.co.mivavio.vaccine.input
