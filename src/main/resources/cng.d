Well done!
Not one squirrel is left. Every level is finished and the nightmare is over, at least until next spring.